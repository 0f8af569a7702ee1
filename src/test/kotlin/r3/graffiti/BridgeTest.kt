/*
 * Job 9 through three real nodes on 127.0.0.1: A and C each connect only to B, which bridges. A
 * learns C's virtual port from B's bridge list, reaches C with getTCPNode(B's host, that port),
 * authenticates and fetches C's portal over it; the session ends when C disconnects, when C drops
 * its link to B, and when B turns bridging off, after which B forwards nothing more.
 */
package r3.graffiti

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import r3.net.discover.PeerAddressInfo
import r3.net.tcp.BridgeTCPNode
import r3.net.tcp.TCPNode

class BridgeTest {
    private val tmp = Files.createTempDirectory("bridge").toFile()
    private val nodes = mutableListOf<GraffitiP2P>()
    private val a = node("a")
    private val b = node("b").apply { bridgeEnabled = true }
    private val c = node("c")
    private val bPort = ServerSocket(0).use { it.localPort }

    @AfterEach
    fun tearDown() {
        nodes.forEach { it.close() }
        tmp.deleteRecursively()
    }

    private fun node(name: String) = GraffitiP2P(File(tmp, name)).also { nodes.add(it) }

    private fun await(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(cond(), what)
    }

    /** A's authenticated node to C through B, and C's port as B lists it to A. */
    private fun bridged(): Pair<TCPNode, Int> {
        b.startTCPServer(bPort)
        for (n in listOf(a, c)) assertTrue(n.waitUntilNodeAuthenticated(n.getTCPNode("127.0.0.1", bPort), 5_000))
        b.directNodes.forEach { assertTrue(b.waitUntilNodeAuthenticated(it, 5_000)) }
        val found = mutableListOf<PeerAddressInfo>()
        a.bridgeManager.discoverBridgedPeers { found.add(it) }
        val info = found.single()
        assertArrayEquals(c.serverIdentity.key.arr, info.serverKey.arr)
        assertTrue(info.port < 0)
        val vC = a.getTCPNode("127.0.0.1", info.port)
        assertTrue(vC is BridgeTCPNode)
        assertTrue(a.waitUntilNodeAuthenticated(vC, 5_000))
        assertArrayEquals(c.serverIdentity.key.arr, a.getNodePeer(vC)!!.key.arr)
        assertSame(vC, a.getTCPNode("127.0.0.1", info.port))
        // Lets the opening sync end, so that no block is in flight when a test ends the session.
        var seen = 0L
        for (i in 1..25) {
            Thread.sleep(200)
            val t = (a.bridgeManager.virtualNodes() + c.bridgeManager.virtualNodes()).maxOf { maxOf(it.lastActivityMs, it.lastWriteMs) }
            if (t == seen) break
            seen = t
        }
        return vC to info.port
    }

    @Test
    fun aReachesCThroughBUntilCDisconnects() {
        File(c.portalDir, "hello.txt").writeText("hello from c")
        val (vC, _) = bridged()
        val item = a.portalManager.createPortalPack(vC).single()
        assertEquals("hello.txt", item.path)
        assertEquals("hello from c", item.createInputStream().use { String(it.readBytes()) })

        val vA = c.bridgeManager.virtualNodes().single()
        assertArrayEquals(a.serverIdentity.key.arr, c.getNodePeer(vA)!!.key.arr)
        c.disconnect("127.0.0.1", vA.remotePort)
        await("A's virtual node closed") { vC.isClosed && a.bridgeManager.virtualNodes().isEmpty() }
    }

    @Test
    fun cDroppingItsLinkToBClosesTheSession() {
        val (vC, _) = bridged()
        c.disconnect("127.0.0.1", bPort)
        await("A's virtual node closed") { vC.isClosed }
    }

    @Test
    fun bridgeOffEndsSessionsAndForwardsNothing() {
        val (vC, port) = bridged()
        val aPortAtC = c.bridgeManager.virtualNodes().single().remotePort
        b.bridgeEnabled = false
        await("both ends closed") { vC.isClosed && c.bridgeManager.virtualNodes().isEmpty() }
        val aToB = a.directNodes.single()
        assertTrue(a.bridgeManager.requestBridgePeerList(aToB).isEmpty())

        // B refuses to forward: a fresh node to C is closed without authenticating.
        val again = a.getTCPNode("127.0.0.1", port)
        await("refused") { again.isClosed }
        assertNull(a.getNodePeer(again))
        // A port B never gave A for a peer leads nowhere.
        assertThrows<IllegalStateException> { a.getTCPNode("127.0.0.1", aPortAtC) }
    }
}
