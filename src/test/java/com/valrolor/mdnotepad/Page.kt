package com.valrolor.mdnotepad

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** MainActivity as the system starts it, seen from its page: the bridge it registered and the scripts it sent. */
class Page(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("Android") as PlatformBridge

    /** The last script sent to the page, once the main looper has run. */
    fun lastScript(): String? {
        ShadowLooper.idleMainLooper()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** Arguments of the last script, if it called `window.__bridge.<function>`. */
    fun sent(function: String): JSONArray? {
        val prefix = "window.__bridge && window.__bridge.$function("
        val script = lastScript()?.takeIf { it.startsWith(prefix) } ?: return null
        return JSONArray("[" + script.substring(prefix.length, script.length - 1) + "]")
    }

    /** What the bridge resolved the call [id] with (null for null), waiting for its background threads. */
    fun answer(id: String): String? {
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline) {
            val args = sent("resolve")
            if (args != null && args.getString(0) == id) return if (args.isNull(1)) null else args.getString(1)
            Thread.sleep(20)
        }
        fail("no answer to $id")
        return null
    }

    fun answerJson(id: String) = JSONObject(answer(id)!!)

    fun finishLoading() = shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
}
