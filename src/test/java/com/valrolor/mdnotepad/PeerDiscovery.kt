package com.valrolor.mdnotepad

import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * discoverPeers scans the machine's private /24 subnets, so this runs only inside the network
 * namespace that .ci/run makes for it (`-Dtest=PeerDiscovery`); the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class PeerDiscovery {
    @Test
    fun discoverPeersFindsThePeerStandIn() {
        StandIn("peer", "desk-in-namespace", "47200").use {
            val page = Page()
            page.bridge.discoverPeers("d1", "{}")
            val peers = JSONArray(page.answer("d1"))
            assertTrue(peers.toString(), (0 until peers.length()).any { peers.getJSONObject(it).getString("name") == "desk-in-namespace" })
        }
    }
}
