/*
 * Job 12: a node started (GraffitiP2PKt main) in a network namespace of its own, with a veth pair
 * whose both ends and private addresses sit inside it, answers a UDP probe sent to
 * ScanDiscoverServer's port with its PeerAddressInfo: server key, addresses, TCP port and flags,
 * and keeps answering after an answer failed to go out.
 * The probe (main below) runs in the namespace too, so no packet leaves it.
 */
package r3.net.discover

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.HexFormat
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.system.exitProcess
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import r3.io.toDataInputStream
import r3.pke.Identity
import r3.pke.ServerKey

class DiscoveryTest {
    @TempDir lateinit var dir: File
    private val ns = "r3disc-${ProcessHandle.current().pid()}-${System.nanoTime() % 100_000}"
    private var node: Process? = null

    @AfterEach
    fun tearDown() {
        node?.destroyForcibly()?.waitFor(10, SECONDS)
        ProcessBuilder("ip", "netns", "del", ns).start().waitFor(10, SECONDS)
    }

    /** Runs cmd to its end (bounded); fails loudly, with its output, unless it exits with 0. */
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val done = p.waitFor(20, SECONDS)
        if (!done) p.destroyForcibly()
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(done && p.exitValue() == 0, "${cmd.joinToString(" ")}: $out\nnode: ${File(dir, "log.txt").takeIf { it.isFile }?.readText()}")
        return out
    }

    private fun inNs(vararg cmd: String) = arrayOf("ip", "netns", "exec", ns, *cmd)

    private fun java(main: String, vararg args: String) =
        inNs(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), main, *args)

    @Test
    fun startedNodeAnswersProbeWithItsAddressInfo() {
        run("ip", "netns", "add", ns)
        run(*inNs("ip", "link", "add", "d0", "type", "veth", "peer", "name", "d1"))
        for (i in 0..1) {
            run(*inNs("ip", "addr", "add", "10.213.77.${i + 1}/24", "dev", "d$i"))
            run(*inNs("ip", "link", "set", "d$i", "up"))
        }
        // Delivery to the namespace's own addresses goes through its lo (which the server skips).
        run(*inNs("ip", "link", "set", "lo", "up"))
        File(dir, "graffiti.ini").writeText("port = 7700\nrelay = true\n")
        node = ProcessBuilder(*java("r3.graffiti.GraffitiP2PKt", dir.path))
            .redirectErrorStream(true).redirectOutput(File(dir, "log.txt")).start()

        val answer = run(*java("r3.net.discover.DiscoveryTestKt", "10.213.77.1")).trim().lines().last()
        val info = PeerAddressInfo.read(HexFormat.of().parseHex(answer).toDataInputStream())
        val id = File(dir, "server.identity").toDataInputStream().use { Identity.read(it) }
        assertEquals(ServerKey(id.key.arr), info.serverKey)
        assertEquals(setOf("10.213.77.1", "10.213.77.2"), info.addrList.map { it.hostAddress }.toSet())
        assertEquals(7700, info.port)
        assertTrue(info.isRelay)
        assertFalse(info.isBridge)
        // An answer that cannot go out (a rule refuses it) leaves the next probe answered.
        run(*inNs("ip", "rule", "add", "pref", "10", "ipproto", "udp", "sport", "52852", "prohibit"))
        run(*inNs("ip", "rule", "add", "pref", "20", "table", "local"))
        run(*inNs("ip", "rule", "del", "pref", "0"))
        assertEquals(1, ProcessBuilder(*java("r3.net.discover.DiscoveryTestKt", "10.213.77.1", "1000")).start().apply { waitFor(20, SECONDS) }.exitValue())
        run(*inNs("ip", "rule", "del", "pref", "10"))
        run(*java("r3.net.discover.DiscoveryTestKt", "10.213.77.1"))
    }
}

/** The probe: sends to the discovery port of args[0] until an answer comes (args[1] ms, 10 s by default), prints it in hex. */
fun main(args: Array<String>) {
    DatagramSocket().use { s ->
        s.soTimeout = 250
        val packet = DatagramPacket(ByteArray(1500), 1500)
        val end = System.currentTimeMillis() + (args.getOrNull(1)?.toLong() ?: 10_000)
        while (System.currentTimeMillis() < end) {
            s.send(DatagramPacket(byteArrayOf(1), 1, InetAddress.getByName(args[0]), 52852))
            try {
                s.receive(packet)
                return print(HexFormat.of().formatHex(packet.data, 0, packet.length))
            } catch (_: SocketTimeoutException) {
            }
        }
    }
    exitProcess(1)
}
