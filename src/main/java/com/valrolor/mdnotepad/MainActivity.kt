package com.valrolor.mdnotepad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 宿主 Activity：WebView 加载 assets/index.html，PlatformBridge 以 "Android" 注册给页面；
 * 系统 Intent（打开方式 / 分享 / 配对链接）与 SAF 选择器回执都交给 bridge。
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var bridge: PlatformBridge

    /** 启动时携带的配对链接：页面加载完成后再推送。 */
    private var pendingPairingLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        bridge = PlatformBridge(this, webView) { intent, requestCode -> startActivityForResult(intent, requestCode) }
        webView.addJavascriptInterface(bridge, "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                bridge.flushPendingClipboard()
                pendingPairingLink?.let { pendingPairingLink = null; bridge.pushPairingLink(it) }
            }
        }
        setContentView(webView)
        handleIntent(intent, starting = true)
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent, starting = false)
    }

    /** 启动时先暂存（等页面取用 / 加载完成），运行中直接推给页面。 */
    private fun handleIntent(intent: Intent?, starting: Boolean) {
        when (intent?.action) {
            Intent.ACTION_VIEW -> {
                val uri = intent.data ?: return
                when {
                    uri.scheme == "mdnotepad" ->
                        if (starting) pendingPairingLink = uri.toString() else bridge.pushPairingLink(uri.toString())
                    starting -> bridge.setStartupUri(uri)
                    else -> bridge.pushOpen(uri)
                }
            }
            Intent.ACTION_SEND -> {
                val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                val html = intent.getStringExtra(Intent.EXTRA_HTML_TEXT)
                if (starting) bridge.setPendingShared(text, html) else bridge.pushSharedText(text, html)
            }
        }
    }

    /** Android 10+ 仅在窗口获得焦点时可读剪贴板。 */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) bridge.pushClipboardFromForeground()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        bridge.onPickResult(requestCode, resultCode, data?.data)
    }
}
