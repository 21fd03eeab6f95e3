/*
 * Connects a WebView page to Android services: the page calls the @JavascriptInterface methods
 * with a request id, and each result comes back through resolve as a call to
 * window.__bridge.resolve(id, json). Document open and save go through the system document picker;
 * the picker result arrives later through onPickResult, which matches it to the pending id stored
 * by openFile or saveFile. Network calls (peer POST, API requests, subnet discovery) run on their
 * own threads and resolve when they finish. Shared content and clipboard content are held in
 * pendingClipboard and pushed to the page, with SharedPreferences keys used to skip content
 * already delivered.
 */
package com.valrolor.mdnotepad

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Android 平台桥：Web 侧通过 @JavascriptInterface 调用这里的方法，Android 用
 * evaluateJavascript 回传结果（按 id 派发）。
 *
 * 文件 I/O 基于 SAF(ContentResolver)：uri 同时作为 Web 侧已打开文档的“路径”句柄。
 */
class PlatformBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val requestPick: (Intent, Int) -> Unit
) {
    /**
     * Single private preference store for page preferences, the licence text, the machine code and
     * the clipboard timestamp and hash used to skip repeats.
     */
    private val prefs: SharedPreferences =
        activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * REQ_OPEN and REQ_CREATE are public so the host activity can pass the request code back into
     * onPickResult unchanged.
     */
    companion object {
        private const val TAG = "MDNotepad"
        private const val PREF_NAME = "mdnotepad"
        const val REQ_OPEN = 1001
        const val REQ_CREATE = 1002
        // Base address for apiRequest unless the mdnotepad.apiBase system property is set.
        private const val API_BASE = "https://service.example"
    }

    /** 启动时携带的文档 uri，由 takeStartupFile 一次性取用。 */
    private var startupUri: Uri? = null

    /**
     * Held until takeStartupFile reads it; a later call replaces a value not yet taken.
     */
    fun setStartupUri(uri: Uri?) { startupUri = uri }

    /**
     * A null uri is ignored; the uri is quoted into a JS string literal, and the window.__bridge
     * guard makes the script do nothing if the page has not set up its bridge yet.
     */
    fun pushOpen(uri: Uri?) {
        if (uri != null) run("window.__bridge && window.__bridge.openFile(${JSONObject.quote(uri.toString())})")
    }

    /** 待 SAF 选择器回执的 open/create 请求（同时只会有一个在途）。 */
    private var pickOpenId: String? = null
    /**
     * pickSaveId, pickSaveBytes and pickSaveName carry a save request from saveFile to the
     * REQ_CREATE branch of onPickResult.
     */
    private var pickSaveId: String? = null
    private var pickSaveBytes: ByteArray? = null
    private var pickSaveName: String = "untitled.txt"

    // ---- 原生 → Web 回传协议（window.__bridge.resolve(id, json)）----

    private fun run(script: String) {
        // Posted to the WebView because evaluateJavascript must run on its thread, while callers
        // here include JS interface calls and worker threads.
        webView.post { webView.evaluateJavascript(script, null) }
    }

    /**
     * The payload is quoted a second time, so the page gets it as a string, e.g. {"a":1} arrives
     * as "{\"a\":1}". A null payload becomes the JS literal null, which is how failures and
     * cancels are reported.
     */
    private fun resolve(id: String, payload: String?) {
        val arg = if (payload == null) "null" else JSONObject.quote(payload)
        run("window.__bridge && window.__bridge.resolve(${JSONObject.quote(id)}, $arg)")
    }

    // ---- 文件 I/O（SAF）----

    private fun readBytes(uri: Uri): ByteArray =
        activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)

    /**
     * Mode "wt" truncates the target, so a shorter save leaves no old bytes at the end; a null
     * stream throws IllegalStateException, which the callers catch.
     */
    private fun writeBytes(uri: Uri, bytes: ByteArray) {
        activity.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
            ?: error("openOutputStream failed: $uri")
    }

    /**
     * Asks the provider for DISPLAY_NAME; if the query fails or gives nothing, falls back to the
     * last path segment, then to "document.txt".
     */
    private fun displayName(uri: Uri): String {
        try {
            activity.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // An empty name is skipped so the fallback applies.
                    if (idx >= 0) c.getString(idx)?.let { if (it.isNotEmpty()) return it }
                }
            }
        } catch (e: Exception) { Log.w(TAG, "displayName failed: $uri") }
        return uri.lastPathSegment ?: "document.txt"
    }

    /** 打开 SAF 选择器，结果经 onPickResult 回传。 */
    @JavascriptInterface
    fun openFile(id: String) {
        // A second call before the picker returns replaces the stored id, so only the latest id
        // gets a result.
        pickOpenId = id
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/plain", "text/markdown", "application/octet-stream"))
            // The persistable grant is requested here so onPickResult can keep access to the uri
            // after a restart.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }
        // Started on the UI thread because JS interface calls arrive on a background thread.
        activity.runOnUiThread { requestPick(intent, REQ_OPEN) }
    }

    /** 有 path 时直接写回；否则弹出新建文档选择器。payload = { path, name, data(base64), mime }。 */
    @JavascriptInterface
    fun saveFile(id: String, payloadJson: String) {
        try {
            val o = JSONObject(payloadJson)
            // path becomes null when it is JSON null, missing (optString gives "") or empty; any
            // of these sends the request to the create picker.
            val path: String? = if (o.isNull("path")) null else o.optString("path").ifEmpty { null }
            val fileName = o.optString("name").ifEmpty { "untitled.txt" }
            // getString throws if "data" is missing; the catch below then resolves null.
            val bytes = Base64.decode(o.getString("data"), Base64.DEFAULT)
            // Direct write to an already open document; it resolves with the same path and the
            // requested name.
            if (path != null) {
                writeBytes(Uri.parse(path), bytes)
                resolve(id, JSONObject().put("path", path).put("name", fileName).toString())
                return
            }
            // Stashed for onPickResult, since the picker only returns the uri.
            pickSaveId = id
            pickSaveName = fileName
            pickSaveBytes = bytes
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // An explicit mime wins; otherwise it is picked by extension, ignoring case, e.g.
                // "Notes.MD" gives text/markdown and "a.txt" gives text/plain.
                type = o.optString("mime").ifEmpty {
                    when {
                        fileName.endsWith(".md", true) -> "text/markdown"
                        fileName.endsWith(".docx", true) ->
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        fileName.endsWith(".pdf", true) -> "application/pdf"
                        else -> "text/plain"
                    }
                }
                putExtra(Intent.EXTRA_TITLE, fileName)
            }
            activity.runOnUiThread { requestPick(intent, REQ_CREATE) }
        } catch (e: Exception) {
            Log.e(TAG, "saveFile failed", e)
            resolve(id, null)
        }
    }

    /** SAF 选择器回执：完成待处理的 open/create 请求。 */
    fun onPickResult(requestCode: Int, resultCode: Int, uri: Uri?) {
        if (requestCode == REQ_OPEN) {
            // With no pending open request the result is dropped, so a repeated delivery is
            // ignored.
            val openId = pickOpenId ?: return
            // Cleared before any work, so the id is resolved only once.
            pickOpenId = null
            if (resultCode == Activity.RESULT_OK && uri != null) {
                try {
                    // Keeps read and write access so the uri string can serve as the document path
                    // in later readFile and saveFile calls; if this fails it is only logged and
                    // the read is still tried.
                    activity.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "takePersistableUriPermission failed: $uri")
                }
                try {
                    // Result is {path, name, data} with data as single-line Base64; a read error
                    // resolves null instead.
                    resolve(
                        openId,
                        JSONObject().put("path", uri.toString()).put("name", displayName(uri))
                            .put("data", Base64.encodeToString(readBytes(uri), Base64.NO_WRAP)).toString()
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "openFile read failed", e)
                    resolve(openId, null)
                }
                return
            }
            // Cancelled picker or no uri: the page gets null.
            resolve(openId, null)
            return
        }
        // Request codes other than the two picker codes are ignored.
        if (requestCode != REQ_CREATE) return
        val saveId = pickSaveId ?: return
        // Id and bytes are copied and cleared before writing, so a second result for the same
        // request writes nothing; pickSaveName is kept and only replaced by the next saveFile.
        val bytes = pickSaveBytes
        val fallbackName = pickSaveName
        pickSaveId = null
        pickSaveBytes = null
        if (resultCode == Activity.RESULT_OK && uri != null && bytes != null) {
            try {
                writeBytes(uri, bytes)
                // The provider's name wins; the requested file name is used only when that comes
                // back empty.
                val savedName = displayName(uri).ifEmpty { fallbackName }
                resolve(saveId, JSONObject().put("path", uri.toString()).put("name", savedName).toString())
            } catch (e: Exception) {
                Log.e(TAG, "saveFile write failed", e)
                resolve(saveId, null)
            }
            return
        }
        // Cancel, missing uri or missing bytes all resolve null.
        resolve(saveId, null)
    }

    @JavascriptInterface
    fun readFile(id: String, path: String) {
        try {
            // path is a uri string as returned by open or save; NO_WRAP keeps the Base64 on one
            // line.
            resolve(id, Base64.encodeToString(readBytes(Uri.parse(path)), Base64.NO_WRAP))
        } catch (e: Exception) {
            Log.e(TAG, "readFile failed: $path", e)
            resolve(id, null)
        }
    }

    /** SAF 下不支持目录列举，始终回传空数组。 */
    @JavascriptInterface
    fun listDir(id: String, path: String) {
        Log.i(TAG, "listDir not supported, returning empty: $path")
        // Always an empty JSON array "[]".
        resolve(id, JSONArray().toString())
    }

    // ---- @JavascriptInterface：偏好 / 设备码 / 授权 / 外链等 ----

    /** GET 偏好：非空返原值、否则 null。 */
    @JavascriptInterface
    fun getPref(id: String, key: String) {
        // A stored empty string is reported as null, the same as a missing key.
        val v = prefs.getString(key, null)
        resolve(id, if (v.isNullOrEmpty()) null else v)
    }

    /** SET 偏好。 */
    @JavascriptInterface
    fun setPref(id: String, key: String, value: String) {
        // apply writes asynchronously; the page is resolved at once with null.
        prefs.edit().putString(key, value).apply()
        resolve(id, null)
    }

    /**
     * 设备码：优先沿用已持久化的稳定码，其次迁移旧的 machineCode，再用 ANDROID_ID
     * （排除已知默认值），最后生成随机 UUID；结果持久化复用。
     */
    @JavascriptInterface fun machineCode(id: String) {
        // Order of choice: stable code, old machineCode key, ANDROID_ID, then a new UUID; every
        // choice except the stable code is written back to machineCodeStable, so later calls
        // return the same value.
        prefs.getString("machineCodeStable", null)?.takeIf { it.isNotBlank() }?.let {
            resolve(id, it); return
        }
        // An older value is copied into the stable key and used as is.
        prefs.getString("machineCode", null)?.takeIf { it.isNotBlank() }?.let {
            prefs.edit().putString("machineCodeStable", it).apply()
            resolve(id, it); return
        }
        // ANDROID_ID is rejected when null, blank or equal to the excluded constant; a thrown
        // error also yields null.
        val fromSecure = try {
            Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        } catch (e: Throwable) {
            Log.w(TAG, "read ANDROID_ID failed", e)
            null
        }
        fromSecure?.let {
            prefs.edit().putString("machineCodeStable", it).apply()
            resolve(id, it); return
        }
        // 32 uppercase hex characters, the UUID with its dashes removed.
        val generated = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)
        prefs.edit().putString("machineCodeStable", generated).apply()
        resolve(id, generated)
    }

    /** 读取已保存的授权原文：空白视为无。 */
    @JavascriptInterface
    fun readLicense(id: String) {
        val v = prefs.getString("licenseRaw", null)
        // Blank values, including whitespace only, count as no licence.
        resolve(id, if (v.isNullOrBlank()) null else v)
    }

    @JavascriptInterface
    fun writeLicense(id: String, raw: String) {
        try {
            // commit writes synchronously, but its boolean result is not checked; both paths
            // resolve null.
            prefs.edit().putString("licenseRaw", raw).commit()
            resolve(id, null)
        } catch (e: Throwable) {
            Log.e(TAG, "writeLicense failed", e)
            resolve(id, null)
        }
    }

    @JavascriptInterface
    fun clearLicense(id: String) {
        // Removes the key, so readLicense then resolves null.
        prefs.edit().remove("licenseRaw").apply()
        resolve(id, null)
    }

    /** 通知：仅记录日志。 */
    @JavascriptInterface
    fun notify(message: String) {
        // Only logged; nothing is returned to the page.
        Log.i(TAG, "notify: $message")
    }

    /** 用系统默认浏览器打开外链。 */
    @JavascriptInterface
    fun openExternal(id: String, url: String) {
        // The result is the string "true" or "false"; NEW_TASK is added so the viewer starts in
        // its own task.
        val ok = try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "true"
        } catch (e: Exception) { Log.w(TAG, "openExternal failed: $url", e); "false" }
        resolve(id, ok)
    }

    /** 系统分享面板（原生 Intent）。 */
    @JavascriptInterface
    fun share(id: String, payloadJson: String) {
        // Missing title or text become empty extras via optString; bad JSON or a failed start
        // gives "false".
        val ok = try {
            val o = JSONObject(payloadJson)
            activity.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, o.optString("title"))
                    putExtra(Intent.EXTRA_TEXT, o.optString("text"))
                }, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            "true"
        } catch (e: Exception) { Log.w(TAG, "share failed", e); "false" }
        resolve(id, ok)
    }

    /** 一次性取用启动文档 uri（取完置空）。 */
    @JavascriptInterface
    fun takeStartupFile(id: String) {
        // Cleared as it is read, so a second call resolves null.
        val u = startupUri
        startupUri = null
        resolve(id, u?.toString())
    }

    /** 待交付给 Web 侧的 clipboard-capture JSON。 */
    private var pendingClipboard: String? = null

    /** 入队待交付的分享内容（origin=share）。 */
    fun setPendingShared(text: String?, html: String?) {
        // If both are blank nothing is queued, and any earlier pending content stays as it was.
        if (text.isNullOrBlank() && html.isNullOrBlank()) return
        // Same shape as clipboardPayload builds, with origin "share" so the page can tell the
        // source.
        pendingClipboard = JSONObject()
            .put("text", text ?: "")
            .put("html", html ?: JSONObject.NULL)
            .put("hasRtf", false)
            .also { o ->
                val formats = JSONArray().put("text")
                // "text" is always listed; "html" is added only when html has content.
                if (!html.isNullOrBlank()) formats.put("html")
                o.put("formats", formats)
            }
            .put("sourceProcess", JSONObject.NULL)
            .put("sourceTitle", JSONObject.NULL)
            .put("excluded", false)
            .put("reason", JSONObject.NULL)
            .put("capturedAt", System.currentTimeMillis())
            .put("origin", "share")
            .toString()
    }

    /**
     * Queues then flushes at once, replacing any content not yet delivered.
     */
    fun pushSharedText(text: String?, html: String?) {
        setPendingShared(text, html)
        flushPendingClipboard()
    }

    /** 把待交付的 clipboard-capture JSON 推给 Web 侧并清空（无则不做事）。 */
    fun flushPendingClipboard() {
        // Cleared before the push, so each queued item is sent once.
        val j = pendingClipboard ?: return
        pendingClipboard = null
        run("window.__bridge && window.__bridge.clipboardCapture(${JSONObject.quote(j)})")
    }

    // ---- clipboard-capture：前台时由 bridge 主动读剪贴板并推给 Web 侧；
    //      开关 prefs "mobileClipboard"。 ----

    private fun clipboardPayload(origin: String): JSONObject? {
        // Null when the service or clip is missing, when the clip is flagged sensitive (API 33+),
        // when there is no first item, or when both text and html are blank; only the first item
        // is read.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = clipboard.primaryClip ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true) return null
        val item = clip.getItemAt(0) ?: return null
        val text = item.coerceToText(activity)?.toString().orEmpty()
        val html = item.htmlText
        if (text.isBlank() && html.isNullOrBlank()) return null
        return JSONObject()
            .put("text", text)
            .put("html", html ?: JSONObject.NULL)
            .put("hasRtf", false)
            .put("formats", JSONArray().also { a -> a.put("text"); if (!html.isNullOrBlank()) a.put("html") })
            .put("sourceProcess", JSONObject.NULL)
            .put("sourceTitle", JSONObject.NULL)
            .put("excluded", false)
            .put("reason", JSONObject.NULL)
            .put("capturedAt", System.currentTimeMillis())
            .put("origin", origin)
    }

    /**
     * Key made of the text length, the text hashCode and the html field's hashCode; equal keys are
     * treated as the same content.
     */
    private fun clipboardHash(payload: JSONObject): String = "${payload.optString("text").length}:${payload.optString("text").hashCode()}:${payload.optString("html").hashCode()}"

    private fun rememberClipboard(payload: JSONObject) {
        val edit = prefs.edit()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // Clip timestamps exist only from API 26; zero or below is not stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ts = clipboard?.primaryClipDescription?.timestamp ?: 0L
            if (ts > 0L) edit.putLong("lastClipboardTimestamp", ts)
        }
        // The hash is always saved, so the next foreground check skips content the page already
        // read.
        edit.putString("lastClipboardHash", clipboardHash(payload)).apply()
    }

    /** 读剪贴板并回传（可能 null）。 */
    @JavascriptInterface
    fun readClipboard(id: String) {
        val payload = clipboardPayload("clipboard")
        // Recording the read here stops pushClipboardFromForeground from pushing the same content
        // again.
        payload?.let(::rememberClipboard)
        resolve(id, payload?.toString())
    }

    /** 前台主动读：剪贴板含新文本/html 时推给 Web 侧。 */
    fun pushClipboardFromForeground() {
        // Shared content waiting for delivery is not replaced by clipboard content.
        if (pendingClipboard != null) return // 分享内容优先，不被覆盖
        // Enabled by default; only the exact value "off" turns it off.
        if (prefs.getString("mobileClipboard", "on") == "off") return
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val clip = clipboard.primaryClipDescription ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ts = clip.timestamp
            val last = prefs.getLong("lastClipboardTimestamp", -1L)
            // On the first run only the timestamp is recorded and nothing is pushed, so what was
            // on the clipboard before is not delivered.
            if (last < 0L) { prefs.edit().putLong("lastClipboardTimestamp", ts).apply(); return } // onboarding baseline
            // Same timestamp means the clip is unchanged.
            if (ts == last) return
            prefs.edit().putLong("lastClipboardTimestamp", ts).apply()
        }
        // The hash check also covers devices below API 26 and the same text copied again with a
        // new timestamp.
        val payload = clipboardPayload("clipboard") ?: return
        val hash = clipboardHash(payload)
        if (prefs.getString("lastClipboardHash", null) == hash) return
        prefs.edit().putString("lastClipboardHash", hash).apply()
        deliverClipboard(payload.toString())
    }

    private fun deliverClipboard(payloadJson: String) {
        // Goes through pendingClipboard so delivery follows the same single-send path as shared
        // content.
        pendingClipboard = payloadJson
        flushPendingClipboard()
    }

    /** 退出应用（finishAffinity）。 */
    @JavascriptInterface
    fun closeApp() {
        // Finishes this activity and those below it in the same task.
        activity.runOnUiThread { activity.finishAffinity() }
    }

    /**
     * 局域网对端 HTTP POST，由原生层直发。payload = { url, body }。
     * 结果按 id 经 resolve 回传：{ status, body }。
     */
    @JavascriptInterface
    fun sendToPeer(id: String, payloadJson: String) {
        // Runs on its own thread because network I/O is not allowed on the main thread and the
        // call would otherwise block the JS caller.
        Thread {
            try {
                val o = JSONObject(payloadJson)
                val url = URL(o.getString("url"))
                val data = o.getString("body").toByteArray(Charsets.UTF_8)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body length is known in advance, so it is streamed without chunking.
                    setFixedLengthStreamingMode(data.size)
                }
                try {
                    conn.outputStream.use { it.write(data) }
                    val status = conn.responseCode
                    // For 4xx and 5xx the error stream holds the body; a null stream gives "".
                    val stream = if (status >= 400) conn.errorStream else conn.inputStream
                    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    resolve(id, JSONObject().put("status", status).put("body", text).toString())
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "sendToPeer failed", e)
                // Status 0 marks a local failure (bad JSON, bad URL, timeout), with the exception
                // message as body.
                resolve(id, JSONObject().put("status", 0).put("body", e.message ?: "").toString())
            }
        }.start()
    }

    /**
     * 原生代理的 API 请求：payload = { method, path, body }，地址为 API_BASE + path。
     * 结果按 id 经 resolve 回传：{ status, body }。
     */
    @JavascriptInterface
    fun apiRequest(id: String, payloadJson: String) {
        Thread {
            try {
                val o = JSONObject(payloadJson)
                // Defaults to GET; the method is uppercased, e.g. "post" becomes POST.
                val method = o.optString("method", "GET").uppercase(Locale.ROOT)
                val path = o.getString("path")
                // The path is appended as is, e.g. "/v1/x" is added to the base address; the
                // system property can replace the base.
                val url = URL(System.getProperty("mdnotepad.apiBase", API_BASE) + path)
                // An object or array body is sent as JSON text, a string as its raw text; a
                // missing or null body sends no body and no Content-Type.
                val data = if (o.has("body") && !o.isNull("body")) {
                    o.get("body").toString().toByteArray(Charsets.UTF_8)
                } else null
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 15000
                    readTimeout = 20000
                    setRequestProperty("Accept", "application/json")
                    if (data != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setFixedLengthStreamingMode(data.size)
                    }
                }
                try {
                    // The output stream is opened only when there is a body, since doOutput is set
                    // only then.
                    if (data != null) conn.outputStream.use { it.write(data) }
                    val status = conn.responseCode
                    val stream = if (status >= 400) conn.errorStream else conn.inputStream
                    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    resolve(id, JSONObject().put("status", status).put("body", text).toString())
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "apiRequest failed", e)
                resolve(id, JSONObject().put("status", 0).put("body", e.message ?: "").toString())
            }
        }.start()
    }

    /**
     * 扫描本机所在的 /24 网段（最多 3 个）上各主机的 /whoami，
     * 按 id 回传 [{ host, name }]。
     */
    @JavascriptInterface
    fun discoverPeers(id: String, payloadJson: String) {
        Thread {
            try {
                val opts = JSONObject(payloadJson)
                // Default port 47200 if the page gives none.
                val port = opts.optInt("port", 47200)
                val candidates = mutableListOf<String>()
                for (subnet in localSubnets()) {
                    // 254 hosts per subnet, so up to 3 subnets give at most 762 probes.
                    for (i in 1..254) candidates.add("$subnet.$i")
                }
                if (candidates.isEmpty()) {
                    resolve(id, JSONArray().toString())
                    return@Thread
                }
                val found = ConcurrentLinkedQueue<String>()
                val latch = CountDownLatch(candidates.size)
                // 32 probes at once; with 400 ms connect and read limits one probe can take about
                // 0.8 s, so 762 probes can take longer than the 8 s wait below.
                val pool = Executors.newFixedThreadPool(32)
                for (host in candidates) pool.execute { probeAndRecord(host, port, found, latch) }
                pool.shutdown()
                // Waits at most 8 seconds; whatever was found by then is returned.
                latch.await(8, TimeUnit.SECONDS)
                // Interrupts probes still running so their threads do not outlive the request.
                pool.shutdownNow()
                val arr = JSONArray()
                // Each entry is a JSON string built by probeAndRecord, turned back into an object
                // for the array.
                for (j in found) arr.put(JSONObject(j))
                resolve(id, arr.toString())
            } catch (e: Exception) {
                Log.e(TAG, "discoverPeers failed", e)
                resolve(id, JSONArray().toString())
            }
        }.start()
    }

    private fun probeAndRecord(
        host: String,
        port: Int,
        found: ConcurrentLinkedQueue<String>,
        latch: CountDownLatch
    ) {
        try {
            val name = probeWhoami(host, port)
            if (name != null) found.add(JSONObject().put("host", host).put("name", name).toString())
        } finally {
            // Counted down in finally so the latch still reaches zero when a probe throws.
            latch.countDown()
        }
    }

    private fun localSubnets(): List<String> {
        // LinkedHashSet drops repeated prefixes and keeps interface order for take(3).
        val subnets = LinkedHashSet<String>()
        try {
            for (iface in NetworkInterface.getNetworkInterfaces()) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    val v4 = addr as? Inet4Address ?: continue
                    // Only private IPv4 ranges are scanned.
                    if (!v4.isSiteLocalAddress) continue
                    val host = v4.hostAddress ?: continue
                    val last = host.lastIndexOf('.')
                    if (last > 0) subnets.add(host.substring(0, last))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "enumerate interfaces failed", e)
        }
        return subnets.take(3)
    }

    /**
     * Returns the "name" field from GET /whoami; non-200 status, an empty name, bad JSON, timeout
     * or any other error all give null.
     */
    private fun probeWhoami(host: String, port: Int): String? {
        return try {
            val conn = (URL("http://$host:$port/whoami").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 400
                readTimeout = 400
            }
            try {
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val name = JSONObject(body).optString("name")
                if (name.isNotEmpty()) name else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** 把配对链接推给 Web 侧。 */
    fun pushPairingLink(url: String) {
        // Quoted into a JS string literal; does nothing if the page has no __bridge yet.
        run("window.__bridge && window.__bridge.pairingLink(${JSONObject.quote(url)})")
    }
}
