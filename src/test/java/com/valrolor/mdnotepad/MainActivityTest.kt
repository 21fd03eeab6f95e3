package com.valrolor.mdnotepad

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    private fun decoded(data: String) = String(Base64.decode(data, Base64.DEFAULT))

    private fun pick(page: Page, requestCode: Int, resultCode: Int, uri: Uri?): Intent {
        ShadowLooper.idleMainLooper()
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        shadowOf(page.activity).receiveResult(started.intent, resultCode, Intent().setData(uri))
        return started.intent
    }

    @Test
    fun launchLoadsThePageAndRegistersTheBridge() {
        val page = Page()
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).lastLoadedUrl)
        assertTrue(page.webView.settings.javaScriptEnabled)
    }

    @Test
    fun openFileThroughThePicker() {
        val file = folder.newFile("notes.md").apply { writeText("# Hello") }
        val page = Page()
        page.bridge.openFile("o1")
        val intent = pick(page, PlatformBridge.REQ_OPEN, Activity.RESULT_OK, Uri.fromFile(file))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        val opened = page.answerJson("o1")
        assertEquals(Uri.fromFile(file).toString(), opened.getString("path"))
        assertEquals("notes.md", opened.getString("name"))
        assertEquals("# Hello", decoded(opened.getString("data")))

        page.bridge.openFile("o2")
        pick(page, PlatformBridge.REQ_OPEN, Activity.RESULT_CANCELED, null)
        assertNull(page.answer("o2"))
    }

    @Test
    fun saveToItsPathAndAsANewDocument() {
        val page = Page()
        val own = folder.newFile("own.txt")
        page.bridge.saveFile("s1", JSONObject().put("path", Uri.fromFile(own).toString()).put("name", "own.txt")
            .put("data", base64("saved")).toString())
        assertEquals(Uri.fromFile(own).toString(), page.answerJson("s1").getString("path"))
        assertEquals("saved", own.readText())

        val created = folder.newFile("new.md")
        page.bridge.saveFile("s2", JSONObject().put("name", "new.md").put("data", base64("# new")).toString())
        val intent = pick(page, PlatformBridge.REQ_CREATE, Activity.RESULT_OK, Uri.fromFile(created))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        assertEquals("text/markdown", intent.type)
        assertEquals("new.md", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("new.md", page.answerJson("s2").getString("name"))
        assertEquals("# new", created.readText())

        page.bridge.saveFile("s3", JSONObject().put("name", "x.txt").toString())
        assertNull(page.answer("s3"))
    }

    @Test
    fun readFileAndListDir() {
        val file = folder.newFile("a.txt").apply { writeText("text") }
        val page = Page()
        page.bridge.readFile("r1", Uri.fromFile(file).toString())
        assertEquals("text", decoded(page.answer("r1")!!))
        page.bridge.readFile("r2", Uri.fromFile(File(folder.root, "missing.txt")).toString())
        assertNull(page.answer("r2"))
        page.bridge.listDir("l1", folder.root.path)
        assertEquals("[]", page.answer("l1"))
    }

    @Test
    fun preferences() {
        val page = Page()
        page.bridge.setPref("p1", "theme", "dark")
        page.bridge.getPref("p2", "theme")
        assertEquals("dark", page.answer("p2"))
        page.bridge.getPref("p3", "unset")
        assertNull(page.answer("p3"))
        page.bridge.setPref("p4", "theme", "")
        page.bridge.getPref("p5", "theme")
        assertNull(page.answer("p5"))
    }

    @Test
    fun machineCodeStaysTheSameAndTakesOverTheOldOne() {
        val page = Page()
        page.bridge.machineCode("m1")
        val code = page.answer("m1")!!
        page.bridge.machineCode("m2")
        assertEquals(code, page.answer("m2"))

        page.activity.getSharedPreferences("mdnotepad", Context.MODE_PRIVATE).edit()
            .remove("machineCodeStable").putString("machineCode", "OLD-CODE").commit()
        page.bridge.machineCode("m3")
        assertEquals("OLD-CODE", page.answer("m3"))
        page.bridge.machineCode("m4")
        assertEquals("OLD-CODE", page.answer("m4"))
    }

    @Test
    fun licenceTextIsStoredAndCleared() {
        val page = Page()
        page.bridge.writeLicense("w1", "LICENCE-TEXT")
        page.bridge.readLicense("r1")
        assertEquals("LICENCE-TEXT", page.answer("r1"))
        page.bridge.clearLicense("c1")
        page.bridge.readLicense("r2")
        assertNull(page.answer("r2"))
        page.bridge.writeLicense("w2", "  ")
        page.bridge.readLicense("r3")
        assertNull(page.answer("r3"))
    }

    @Test
    fun openExternalAndShare() {
        val page = Page()
        page.bridge.openExternal("e1", "https://example.org/help")
        assertEquals("true", page.answer("e1"))
        val view = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/help", view.dataString)

        page.bridge.share("s1", JSONObject().put("title", "Title").put("text", "Body").toString())
        assertEquals("true", page.answer("s1"))
        val chooser = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT))

        page.bridge.share("s2", "not json")
        assertEquals("false", page.answer("s2"))
    }

    @Test
    fun readClipboard() {
        val page = Page()
        page.bridge.readClipboard("c1")
        assertNull(page.answer("c1"))
        val clipboard = page.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newHtmlText("note", "bold", "<b>bold</b>"))
        page.bridge.readClipboard("c2")
        val clip = page.answerJson("c2")
        assertEquals("bold", clip.getString("text"))
        assertEquals("<b>bold</b>", clip.getString("html"))
    }

    @Test
    fun closeAppFinishesTheActivity() {
        val page = Page()
        page.bridge.closeApp()
        ShadowLooper.idleMainLooper()
        assertTrue(page.activity.isFinishing)
    }
}
