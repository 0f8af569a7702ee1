/*
 * Job 6: nodes started the README's way (GraffitiP2PKt main in a child JVM on a data folder with a
 * graffiti.ini in the README's format) connect and authenticate each other; restarted, a node keeps
 * its identity and peers and its traffic with a new peer is encrypted both ways. A peer whose
 * challenge response does not verify, or that talks before authenticating, is closed.
 */
package r3.graffiti

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import r3.io.serialize
import r3.io.toDataInputStream
import r3.net.tcp.SimpleBlockHandler
import r3.net.tcp.TCPNode
import r3.pke.Identity
import r3.pke.PeerKey
import r3.pke.randomCurveScalar
import r3.pke.scalarMultiplyG
import r3.util.srnd

class NodeStartTest {
    @TempDir lateinit var tmp: File
    private val procs = mutableListOf<Process>()
    private val nodes = mutableListOf<GraffitiP2P>()

    @AfterEach
    fun tearDown() {
        procs.forEach { it.destroyForcibly().waitFor(10, SECONDS) }
        nodes.forEach { it.close() }
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun waitFor(what: () -> String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(cond(), what)
    }

    /** Runs the node as a user does, on dir, and waits until it listens. */
    private fun start(dir: File, port: Int): Process {
        val log = File(dir, "log.txt").apply { delete() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "r3.graffiti.GraffitiP2PKt", dir.path)
            .redirectErrorStream(true).redirectOutput(log).start().also { procs += it }
        waitFor({ "not listening: ${log.readText()}" }) { log.isFile && "Listening on port $port" in log.readText() }
        return p
    }

    private fun folder(name: String, ini: String) = File(tmp, name).apply { mkdirs(); File(this, "graffiti.ini").writeText(ini) }

    private fun key(dir: File) = File(dir, "server.identity").toDataInputStream().use { PeerKey(Identity.read(it).key.arr) }

    private fun peerFiles(dir: File) = File(dir, "peers").list()?.toSet().orEmpty()

    @Test
    fun startedNodesAuthenticateKeepStateAcrossRestartAndEncrypt() {
        val pa = freePort()
        val pb = freePort()
        val a = folder("a", "port = $pa\n")
        // The README's example, with free ports.
        val b = folder("b", "port = $pb\npeers = 127.0.0.1:$pa\nbridge = true\n")
        val procA = start(a, pa)
        val procB = start(b, pb)
        waitFor({ "no handshake: ${File(a, "log.txt").readText()} / ${File(b, "log.txt").readText()}" }) {
            peerFiles(a).size == 1 && peerFiles(b).size == 1
        }
        val aKey = key(a)
        val bKey = key(b)
        assertEquals(setOf(bKey.toString()), peerFiles(a))
        assertEquals(setOf(aKey.toString()), peerFiles(b))
        assertTrue("(bridge)" in File(a, "log.txt").readText())

        listOf(procA, procB).forEach { it.destroy(); assertTrue(it.waitFor(10, SECONDS)) }
        start(a, pa)
        val c = GraffitiP2P(File(tmp, "c")).also { nodes += it }
        val n = c.getTCPNode("127.0.0.1", pa, autoSync = false)
        assertTrue(c.waitUntilNodeAuthenticated(n, 10_000))
        assertEquals(aKey, c.getNodePeer(n)!!.key)
        assertNotNull(n.txCipher)
        assertNotNull(n.rxCipher)
        // An encrypted request that only the restarted A's saved peers can answer.
        n.send(PeerRequestMessage(listOf(bKey)).serialize())
        waitFor({ "no peer response" }) { c.getPeerByKey(bKey) != null }
        assertFalse(n.isClosed)
    }

    @Test
    fun badResponseOrTalkBeforeAuthenticationClosesThePeer() {
        val node = GraffitiP2P(File(tmp, "n")).also { nodes += it }
        val port = freePort()
        node.startTCPServer(port)
        val challenges = LinkedBlockingQueue<ChallengeMessage>()
        fun rawPeer() = TCPNode(Socket("127.0.0.1", port), SimpleBlockHandler { _, h, _ ->
            runCatching { challenges.add(ChallengeMessage.read(h.toDataInputStream())) }
        })

        val raw = rawPeer()
        val theirs = challenges.poll(5, SECONDS)!!
        val ePoint = scalarMultiplyG(randomCurveScalar())
        raw.sendPlaintext(ChallengeMessage(srnd.getByteArray(32), ePoint).serialize())
        // The right transcript, signed by another key than the peer the response names.
        val claimed = Identity()
        val transcript = ChallengeResponseMessage.buildHandshakeTranscript(theirs.nonce, theirs.ephemeralDhPublic, ePoint, false, false)
        raw.sendPlaintext(ChallengeResponseMessage(claimed.asPeer(), Identity().sign(transcript)).serialize())
        waitFor({ "bad response not closed" }) { raw.isClosed }
        assertNull(node.getPeerByKey(claimed.asPeer().key))

        val early = rawPeer()
        early.send(QueryRequestMessage(0L).serialize())
        waitFor({ "early message not closed" }) { early.isClosed }
        waitFor({ "nodes left: ${node.directNodes}" }) { node.directNodes.isEmpty() }
    }
}
