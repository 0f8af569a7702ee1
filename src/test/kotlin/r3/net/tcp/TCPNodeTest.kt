/*
 * Two TCPNodes on 127.0.0.1 exchange headers, byte arrays and files through SimpleBlockHandler and
 * TCPBlockHandler, in clear and under TransportCiphers; and the rules that rests on: replayed,
 * late or rebound frames are refused, a resumed file is appended to and kept (also past the JVM's
 * exit), an oversized stream closes the node and drops its file, a stream refused over the limit
 * has its later blocks dropped.
 */
package r3.net.tcp

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import javax.crypto.AEADBadTagException
import kotlin.random.Random
import kotlin.system.exitProcess
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class TCPNodeTest {
    private val lo = InetAddress.getLoopbackAddress()

    /**
     * Binds port 0 on loopback with a backlog of 1. The client socket connects first and becomes
     * node a with handler a, then the accepted side becomes node b with handler b. The server
     * socket closes when `use` ends, but both connections stay open.
     */
    private fun pair(a: BlockHandler, b: BlockHandler): Pair<TCPNode, TCPNode> =
        ServerSocket(0, 1, lo).use { ss -> TCPNode(Socket(lo, ss.localPort), a) to TCPNode(ss.accept(), b) }

    /**
     * Polls every 10 ms for up to 5 s, then asserts the condition once more, so a condition that
     * never turns true fails the test.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(cond())
    }

    /**
     * Takes the next delivery within 5 s. A null expected body means a header arrived with no
     * body.
     */
    private fun LinkedBlockingQueue<Pair<String, ByteArray?>>.expect(header: String, body: ByteArray?) {
        val (h, b) = poll(5, SECONDS) ?: fail("nothing arrived for $header")
        assertEquals(header, h)
        if (body == null) assertNull(b) else assertArrayEquals(body, b)
    }

    @Test
    fun nodesExchangeHeadersArraysAndFilesInClearAndEncrypted(@TempDir dir: File) {
        // Both handlers add to this one queue. Each send is followed by its expect before the next
        // send, so arrivals are checked in send order.
        val got = LinkedBlockingQueue<Pair<String, ByteArray?>>()
        // Node a's SimpleBlockHandler gets what b sends as arrays. Node b's TCPBlockHandler gets
        // what a sends, spooled into the tmp folder, and hands over its bytes, or null for a
        // header alone.
        val (a, b) = pair(
            SimpleBlockHandler { _, h, body -> got.add(String(h) to body) },
            TCPBlockHandler(File(dir, "tmp").apply { mkdir() }) { _, h, f -> got.add(String(h) to f?.readBytes()) })
        try {
            val big = Random(1).nextBytes(150_000)
            val file = File(dir, "big.bin").apply { writeBytes(big) }
            // The clear round runs first and then installs ciphers. The sealed round breaks out
            // before ciphers would be set a second time.
            for (tag in listOf("clear", "sealed")) {
                a.send("$tag-h".toByteArray())
                got.expect("$tag-h", null)
                a.send("$tag-f".toByteArray(), file)
                got.expect("$tag-f", big)
                b.send("$tag-a".toByteArray(), byteArrayOf(1, 2, 3))
                got.expect("$tag-a", byteArrayOf(1, 2, 3))
                if (tag == "sealed") break
                val k1 = Random.nextBytes(32)
                val k2 = Random.nextBytes(32)
                // Each direction has its own key: k1 pairs a's tx with b's rx, and k2 pairs b's tx
                // with a's rx. They change only after the last expect, so no frame is in flight
                // under the old setting.
                a.txCipher = TransportCipher(k1); b.rxCipher = TransportCipher(k1)
                b.txCipher = TransportCipher(k2); a.rxCipher = TransportCipher(k2)
            }
            // Temp files are deleted once their stream is delivered (after the handler returns).
            waitFor { File(dir, "tmp").list()!!.isEmpty() }
        } finally {
            a.close(); b.close()
        }
    }

    @Test
    fun replayedFrameIsRefusedAndClosesTheNode() {
        val got = LinkedBlockingQueue<String>()
        // A raw socket stands in for the peer, so frames can be written by hand.
        ServerSocket(0, 1, lo).use { ss ->
            Socket(lo, ss.localPort).use { raw ->
                val node = TCPNode(ss.accept(), SimpleBlockHandler { _, h, _ -> got.add(String(h)) })
                val key = Random.nextBytes(32)
                node.rxCipher = TransportCipher(key)
                val tx = TransportCipher(key)
                // Buffered, so the replay and the frame after it leave in one write before the node closes.
                val out = DataOutputStream(BufferedOutputStream(raw.getOutputStream()))
                // Id 7 and the last flag go both into encrypt and into the block, because the
                // cipher binds them.
                val frame = TCPBlock(7, tx.encrypt(7, true, "one".toByteArray()), true)
                frame.write(out); out.flush()
                assertEquals("one", got.poll(5, SECONDS))
                // Sends the identical sealed bytes again, and then a fresh frame 8. Only "one" may
                // ever be delivered.
                frame.write(out)
                TCPBlock(8, tx.encrypt(8, true, "two".toByteArray()), true).write(out)
                out.flush()
                waitFor { node.isClosed }
                assertNull(got.poll(200, MILLISECONDS))
            }
        }
    }

    @Test
    fun cipherRefusesLateReplayedAndReboundFrames() {
        val key = Random.nextBytes(32)
        val tx = TransportCipher(key)
        val rx = TransportCipher(key)
        // All 1101 frames use id 1 and are not last. Decrypting frames[1100] first makes it the
        // newest, so every other frame arrives late.
        val frames = (0..1100).map { tx.encrypt(1, false, byteArrayOf(it.toByte())) }
        rx.decrypt(1, false, frames[1100])
        // 1000 behind the newest is still inside the 1024 window; 1050 behind is not.
        assertArrayEquals(byteArrayOf(100), rx.decrypt(1, false, frames[100]))
        assertThrows<SecurityException> { rx.decrypt(1, false, frames[50]) }
        assertThrows<SecurityException> { rx.decrypt(1, false, frames[100]) }
        // Id and last flag are bound; a frame failing its tag is not marked seen.
        assertThrows<AEADBadTagException> { rx.decrypt(2, false, frames[101]) }
        assertThrows<AEADBadTagException> { rx.decrypt(1, true, frames[101]) }
        assertArrayEquals(byteArrayOf(101), rx.decrypt(1, false, frames[101]))
    }

    @Test
    fun resumedFileIsAppendedAndKeptWhileAnOversizedStreamClosesTheNode(@TempDir dir: File) {
        // The part file is pre-filled with "abc", so appending "def" must yield "abcdef".
        val part = File(dir, "m.part").apply { writeText("abc") }
        val spill = File(dir, "spill")
        val got = LinkedBlockingQueue<Pair<String, ByteArray?>>()
        // Header "content" streams into the part file, appending and keeping it. Any other header
        // goes to spill, which is expected to vanish once its stream is dropped.
        val handler = TCPBlockHandler(dir, maxStreamSize = 100_000,
            fileStreamFactory = { _, h ->
                if (String(h) == "content") TCPFileStream(part, append = true, deleteOnClose = false)
                else TCPFileStream(spill)
            },
            contentHandler = { _, h, f -> got.add(String(h) to f?.readBytes()) })
        val (a, b) = pair(SimpleBlockHandler(), handler)
        try {
            a.send("content".toByteArray(), "def".toByteArray())
            got.expect("content", "abcdef".toByteArray())
            assertEquals("abcdef", part.readText())
            // A 150,000-byte body exceeds the 100,000 maxStreamSize. Node b must close, spill must
            // be removed, and nothing may be delivered.
            a.send("other".toByteArray(), ByteArray(150_000))
            waitFor { b.isClosed && !spill.exists() }
            assertNull(got.poll(200, MILLISECONDS))
        } finally {
            a.close(); b.close()
        }
        val kept = File(dir, "kept.part")
        // Runs the main below in a fresh JVM on the same class path. The kept file is read only
        // after that JVM has exited.
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "r3.net.tcp.TCPNodeTestKt", kept.path).inheritIO().start()
        assertTrue(p.waitFor(20, SECONDS) && p.exitValue() == 0)
        assertEquals("kept", kept.readText())
    }

    @Test
    fun streamRefusedOverTheLimitHasItsLaterBlocksDropped(@TempDir dir: File) {
        // Runs the same frames against both handler kinds, each limited to one concurrent stream.
        for (simple in listOf(true, false)) {
            val got = LinkedBlockingQueue<String>()
            val handler = if (simple) SimpleBlockHandler(maxConcurrentStreams = 1) { _, h, _ -> got.add(String(h)) }
                else TCPBlockHandler(dir, maxConcurrentStreams = 1) { _, h, _ -> got.add(String(h)) }
            ServerSocket(0, 1, lo).use { ss ->
                Socket(lo, ss.localPort).use { raw ->
                    val node = TCPNode(ss.accept(), handler)
                    val out = DataOutputStream(raw.getOutputStream())
                    // Stream 1 opens with "first" and is left unfinished. Stream 2 then opens over
                    // the limit and is refused, and its "middle" and "end" blocks must be dropped.
                    // "body" ends stream 1, but "first", as its header, is the only thing the
                    // handler reports.
                    listOf(TCPBlock(1, "first".toByteArray(), false), TCPBlock(2, "refused".toByteArray(), false),
                        TCPBlock(2, "middle".toByteArray(), false), TCPBlock(2, "end".toByteArray(), true),
                        TCPBlock(1, "body".toByteArray(), true)).forEach { it.write(out) }
                    out.flush()
                    assertEquals("first", got.poll(5, SECONDS))
                    assertNull(got.poll(200, MILLISECONDS))
                    // Closing raw does not close the node, so it is closed here before the next
                    // round.
                    node.close()
                }
            }
        }
    }
}

/** Receives one stream into the kept file args[0] and exits; the file must outlive this JVM. */
fun main(args: Array<String>) {
    val kept = File(args[0])
    val got = LinkedBlockingQueue<String>()
    // The factory always returns a stream on the kept file with deleteOnClose false. The handler's
    // temp folder is the kept file's parent.
    val handler = TCPBlockHandler(kept.parentFile, fileStreamFactory = { _, _ -> TCPFileStream(kept, deleteOnClose = false) },
        contentHandler = { _, _, f -> got.add(f!!.readText()) })
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { ss ->
        TCPNode(Socket(ss.inetAddress, ss.localPort)).send("h".toByteArray(), "kept".toByteArray())
        TCPNode(ss.accept(), handler)
        // Exits with 0 only if "kept" was read within 5 s. exitProcess ends the JVM with the nodes
        // still open, which is why the file must outlive it.
        exitProcess(if (got.poll(5, SECONDS) == "kept") 0 else 1)
    }
}
