package com.valrolor.mdnotepad

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (not a test: the plain test run leaves it out): runs MainActivity under Robolectric as the
 * system would start it and prints what reaches the page.
 * `mvn -q test -Dtest=Launch [-Dview=<document uri>] [-Dshare=<text>] [-Dlink=<mdnotepad:// link>]`
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val view = System.getProperty("view")
        val share = System.getProperty("share")
        val link = System.getProperty("link")
        val intent = when {
            view != null -> Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(view), "text/plain")
            share != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else -> Intent(Intent.ACTION_MAIN)
        }
        val page = Page(intent)
        println("page loaded: ${shadowOf(page.webView).lastLoadedUrl}")
        println("bridge registered as: Android (${page.bridge.javaClass.simpleName})")
        var last: String? = null
        val steps = listOf({ page.finishLoading() }, { page.bridge.takeStartupFile("startup") }, { page.controller.windowFocusChanged(true) })
        for (step in steps) { // loaded, the page's takeStartupFile as index.html asks it, window focus
            step()
            val script = page.lastScript()
            if (script !== last) println("script to the page: $script")
            last = script
        }
    }
}
