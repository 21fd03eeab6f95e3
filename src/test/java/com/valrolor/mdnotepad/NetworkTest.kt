package com.valrolor.mdnotepad

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket

/** A stand-in from stubs/ in a process of its own, listening on [port]. */
class StandIn(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/StandIn.java", *args)
        .redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader()
    val port = output.readLine().removePrefix("listening on ").toInt()

    override fun close() = process.destroy()
}

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val note = """{"note":"hi"}"""

    @Test
    fun sendToPeer() {
        val page = Page()
        StandIn("peer", "laptop", "0").use { peer ->
            page.bridge.sendToPeer("n1", JSONObject().put("url", "http://127.0.0.1:${peer.port}/inbox").put("body", note).toString())
            val answer = page.answerJson("n1")
            assertEquals(200, answer.getInt("status"))
            assertEquals(note, JSONObject(answer.getString("body")).getString("received"))
            assertEquals(note, peer.output.readLine())
        }
        val closed = ServerSocket(0).use { it.localPort }
        page.bridge.sendToPeer("n2", JSONObject().put("url", "http://127.0.0.1:$closed/inbox").put("body", note).toString())
        assertEquals(0, page.answerJson("n2").getInt("status"))
    }

    @Test
    fun apiRequestReachesTheServiceWhichRefuses() {
        val page = Page()
        StandIn("service", "0").use { service ->
            System.setProperty("mdnotepad.apiBase", "http://127.0.0.1:${service.port}")
            /** The method and path the service refused the call [id] for, once it answered 403. */
            fun refused(id: String): String {
                val answer = page.answerJson(id)
                assertEquals(403, answer.getInt("status"))
                val body = JSONObject(answer.getString("body"))
                return body.getString("method") + " " + body.getString("path")
            }
            try {
                page.bridge.apiRequest("a1", JSONObject().put("method", "post").put("path", "/v1/activate")
                    .put("body", JSONObject(note)).toString())
                assertEquals("POST /v1/activate", refused("a1"))

                page.bridge.apiRequest("a2", JSONObject().put("path", "/v1/status").toString())
                assertEquals("GET /v1/status", refused("a2"))
            } finally {
                System.clearProperty("mdnotepad.apiBase")
            }
        }
    }
}
