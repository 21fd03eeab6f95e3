package com.valrolor.mdnotepad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntentsTest {
    private val doc = Uri.parse("content://docs/notes.md")
    private val link = "mdnotepad://pair?code=42"

    private fun send(text: String?, html: String?) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_HTML_TEXT, html)

    private fun capture(page: Page) = JSONObject(page.sent("clipboardCapture")!!.getString(0))

    @Test
    fun openWithAtStartAndWhileRunning() {
        val page = Page(Intent(Intent.ACTION_VIEW).setDataAndType(doc, "text/markdown"))
        page.bridge.takeStartupFile("t1")
        assertEquals(doc.toString(), page.answer("t1"))
        page.bridge.takeStartupFile("t2")
        assertNull(page.answer("t2"))

        page.controller.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(doc, "text/plain"))
        assertEquals(doc.toString(), page.sent("openFile")!!.getString(0))
    }

    @Test
    fun shareToTheAppAtStartAndWhileRunning() {
        val page = Page(send("shared text", "<i>shared</i>"))
        assertNull(page.lastScript())
        page.finishLoading()
        val shared = capture(page)
        assertEquals("share", shared.getString("origin"))
        assertEquals("shared text", shared.getString("text"))
        assertEquals("<i>shared</i>", shared.getString("html"))

        page.controller.newIntent(send("more", null))
        assertEquals("more", capture(page).getString("text"))
        val before = page.lastScript()
        page.controller.newIntent(send(null, null))
        assertSame(before, page.lastScript())
    }

    @Test
    fun pairingLinkAtStartAndWhileRunning() {
        val page = Page(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertNull(page.lastScript())
        page.finishLoading()
        assertEquals(link, page.sent("pairingLink")!!.getString(0))

        page.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$link-2")))
        assertEquals("$link-2", page.sent("pairingLink")!!.getString(0))
    }

    /** Copies [text] a moment later than the last copy, then gives the window focus again. */
    private fun Page.copyAndFocus(text: String): String? {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("note", text))
        controller.windowFocusChanged(false).windowFocusChanged(true)
        return lastScript()
    }

    @Test
    fun foregroundClipboardIsPushedOnceWhenNew() {
        val page = Page()
        assertNull(page.copyAndFocus("before"))
        page.copyAndFocus("copied")
        assertEquals("clipboard", capture(page).getString("origin"))
        assertEquals("copied", capture(page).getString("text"))
        val pushed = page.lastScript()
        assertSame(pushed, page.copyAndFocus("copied"))

        page.bridge.setPref("p1", "mobileClipboard", "off")
        val off = page.lastScript()
        assertSame(off, page.copyAndFocus("not while off"))
    }

    @Test
    fun foregroundClipboardWaitsBehindSharedText() {
        val page = Page(send("shared first", null))
        page.copyAndFocus("baseline")
        assertNull(page.copyAndFocus("copied"))
        page.finishLoading()
        assertEquals("shared first", capture(page).getString("text"))
    }
}
