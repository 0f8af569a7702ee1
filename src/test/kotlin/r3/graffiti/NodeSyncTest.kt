/*
 * Job 7 through real nodes on 127.0.0.1: a message held by A, sealed for an identity of B by an
 * author B has not seen, reaches B once B connects: B learns the author, verifies the metadata,
 * fetches the content (resuming a .part file it already holds) and can decrypt it, also when two
 * peers send it at once. A message imported on A while connected is pushed to B; deleted or
 * ignored keys are not fetched, neither from a push nor from a sync; the keep-alive pings a quiet
 * node and closes a silent one.
 */
package r3.graffiti

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import r3.content.BinaryContent
import r3.content.ContentMeta
import r3.encryption.deriveSubPassword
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.hash256
import r3.net.tcp.TCPNode
import r3.pack.BinaryPack
import r3.pke.ContentKey
import r3.pke.EncryptSource
import r3.pke.Identity
import r3.pke.Password256
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource
import r3.source.StringWritable
import r3.util.srnd

class NodeSyncTest {
    private val tmp = Files.createTempDirectory("nodesync").toFile()
    private val nodes = mutableListOf<GraffitiP2P>()

    @AfterEach
    fun tearDown() {
        nodes.forEach { it.close() }
        tmp.deleteRecursively()
    }

    private fun node(name: String) = GraffitiP2P(File(tmp, name)).also { nodes.add(it) }

    /** The sender's side of a message: content encrypted under the sealed password. */
    private class Msg(val eMeta: EncryptedContentMetaData, val cipher: ByteArray, val plain: ByteArray) {
        val key get() = eMeta.key
    }

    private fun message(author: Identity, recipient: Identity, size: Int): Msg {
        val plain = srnd.getByteArray(size)
        val masterPass = Password256(srnd.getByteArray(32))
        val cipher = EncryptSource(deriveSubPassword(masterPass, "content-stream-key"), BinarySource(plain)).createInputStream().readBytes()
        val eMeta = ContentMeta("m$size.bin", "bin", plain.size.toLong(), 1L)
            .encrypt(author, recipient.asPeer(), ContentKey(hash256(cipher)), masterPass)
        return Msg(eMeta, cipher, plain)
    }

    /** A pack of the messages (in this order) and their authors, as importPack takes it. */
    private fun pack(msgs: List<Msg>, authors: List<Identity>, withContent: Boolean = true): FileSource {
        val file = File.createTempFile("msgs", ".pack", tmp)
        BinaryPack.create(msgs.flatMap { m ->
            listOfNotNull(BinaryContent(serialize(m.eMeta), "meta/${m.key}", "meta"),
                BinaryContent(m.cipher, "content/${m.key}", "content").takeIf { withContent })
        } + authors.map { BinaryContent(serialize(it.asPeer()), "peer/${it.asPeer().key}", "peer") }, FileSink(file))
        return FileSource(file)
    }

    private fun serve(a: GraffitiP2P) = ServerSocket(0).use { it.localPort }.also { a.startTCPServer(it) }

    /** Connects b to a's port; returns b's node and a's node for b, both authenticated. */
    private fun connect(a: GraffitiP2P, port: Int, b: GraffitiP2P, autoSync: Boolean = true): Pair<TCPNode, TCPNode> {
        val toA = b.getTCPNode("127.0.0.1", port, autoSync)
        assertTrue(b.waitUntilNodeAuthenticated(toA, 5_000))
        val bKey = b.serverIdentity.asPeer().key
        until("A authenticated B") { a.getDirectNodeForPeer(bKey) != null }
        return toA to a.getDirectNodeForPeer(bKey)!!
    }

    private fun until(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue(System.currentTimeMillis() < deadline, what)
            Thread.sleep(50)
        }
    }

    @Test
    fun messageHeldByAReachesBAfterConnect() {
        val a = node("a")
        val b = node("b")
        val author = Identity()
        val recipient = Identity().also { b.saveIdentity(it) }
        val msg = message(author, recipient, 150_000)
        val key = msg.key

        // A holds it (imported with its author); B already has the first part of the content.
        assertEquals(GraffitiP2P.ImportResult(1, 0, 1), a.indexStore.importPack(a, pack(listOf(msg), listOf(author))))
        File(b.tmpDir, "$key.part").writeBytes(msg.cipher.copyOf(70_000))
        assertNull(b.getPeerByKey(msg.eMeta.author))
        val offsets = java.util.concurrent.CopyOnWriteArrayList<Long>()
        b.blockHandler.onStreamProgress = { _, _, header, _ ->
            runCatching { EncryptedContentMessage.read(header.toDataInputStream()).offset }.onSuccess { offsets.add(it) }
        }

        val (nodeToA, _) = connect(a, serve(a), b)
        assertArrayEquals(a.serverIdentity.key.arr, b.getNodePeer(nodeToA)!!.key.arr)
        until("content reached B") { b.hasContent(key) }

        val authorPeer = b.getPeerByKey(msg.eMeta.author)!!
        val got = b.getMetaByKey(key)!!
        assertTrue(got.verify(authorPeer))
        val stored = File(b.contentDir, key.toString())
        assertEquals("m150000.bin", got.decrypt(recipient).first.name)
        assertArrayEquals(msg.plain, got.decryptStream(recipient, FileSource(stored)).use { it.readBytes() })
        assertFalse(File(b.tmpDir, "$key.part").exists())
        assertEquals(70_000L, offsets.distinct().single(), "A sent only the part B lacked")
    }

    @Test
    fun messageHeldByTwoPeersIsStoredWhole() {
        val a = node("a")
        val c = node("c")
        val b = node("b")
        val author = Identity()
        val recipient = Identity().also { b.saveIdentity(it) }
        val msg = message(author, recipient, 4 * 1024 * 1024)
        val packed = pack(listOf(msg), listOf(author))
        a.indexStore.importPack(a, packed)
        c.indexStore.importPack(c, packed)

        connect(a, serve(a), b)
        connect(c, serve(c), b)
        until("content reached B", 30_000) { b.hasContent(msg.key) }
        val stored = FileSource(File(b.contentDir, msg.key.toString()))
        assertArrayEquals(msg.plain, b.getMetaByKey(msg.key)!!.decryptStream(recipient, stored).use { it.readBytes() })
    }

    @Test
    fun importWhileConnectedIsPushedExceptDeletedOrIgnoredAuthor() {
        val author = Identity()
        val ignoredAuthor = Identity()
        val recipient = Identity()
        val deleted = message(author, recipient, 1_000)
        val ignored = message(ignoredAuthor, recipient, 1_000)
        val ok = message(author, recipient, 20_000)
        File(tmp, "b").mkdirs()
        GraffitiIndexStore(File(tmp, "b")).run {
            saveDeletedIndex(setOf(deleted.key))
            saveIgnoredIndex(setOf(ignoredAuthor.key), emptySet())
        }
        val a = node("a")
        val b = node("b").also { it.saveIdentity(recipient) }
        // B does not sync: only a push can bring the messages.
        connect(a, serve(a), b, autoSync = false)

        // Pushed in pack order, ok last: once its content is in, B has handled the others.
        val packed = pack(listOf(deleted, ignored, ok), listOf(author, ignoredAuthor))
        assertEquals(GraffitiP2P.ImportResult(3, 0, 2), a.indexStore.importPack(a, packed))
        until("pushed message reached B") { b.hasContent(ok.key) }
        assertTrue(b.getMetaByKey(ok.key)!!.verify(b.getPeerByKey(ok.eMeta.author)!!))
        assertNull(b.getMetaByKey(deleted.key))
        assertNull(b.getMetaByKey(ignored.key))
        assertNull(b.getPeerByKey(ignored.eMeta.author))
    }

    @Test
    fun syncSkipsDeletedAndIgnoredKeys() {
        val author = Identity()
        val recipient = Identity()
        val (deleted, ignored, ok) = List(3) { message(author, recipient, 1_000) }
        File(tmp, "b").mkdirs()
        GraffitiIndexStore(File(tmp, "b")).run {
            saveDeletedIndex(setOf(deleted.key))
            saveIgnoredIndex(emptySet(), setOf(ignored.key))
        }
        val a = node("a")
        val b = node("b").also { it.saveIdentity(recipient) }
        a.indexStore.importPack(a, pack(listOf(deleted, ignored, ok), listOf(author)))
        // B holds the ignored key's metadata without content: only the ignore keeps the sync from
        // fetching it, and that content would come before ok's.
        assertEquals(GraffitiP2P.ImportResult(1, 0, 1), b.indexStore.importPack(b, pack(listOf(ignored), listOf(author), withContent = false)))

        connect(a, serve(a), b)
        until("synced message reached B") { b.hasContent(ok.key) }
        assertNull(b.getMetaByKey(deleted.key))
        assertFalse(b.hasContent(ignored.key))
        assertFalse(File(b.tmpDir, "${ignored.key}.part").exists())
    }

    @Test
    fun keepAlivePingsQuietNodeAndClosesSilentOne() {
        val a = node("a")
        val b = node("b")
        val c = node("c")
        val synced: MutableSet<TCPNode> = ConcurrentHashMap.newKeySet()
        a.blockHandler.onStreamProgress = { n, _, header, _ ->
            if (StringWritable.read(header.toDataInputStream()).str == QueryResponseMessage.type) synced.add(n)
        }
        val port = serve(a)
        val (_, bOnA) = connect(a, port, b)
        val (aOnC, cOnA) = connect(a, port, c)
        // The peer's answer to A's sync is the last block it sends unasked.
        until("links idle") { synced.containsAll(listOf(bOnA, cOnA)) }

        // Within one keep-alive period (5 s): B, quiet for 60 s, is pinged and answers; C, quiet
        // past 120 s, is closed on both ends.
        val now = System.currentTimeMillis()
        // lastActivityMs has a protected setter: moved into the past through its field.
        val field = TCPNode::class.java.getDeclaredField("lastActivityMs").apply { isAccessible = true }
        field.setLong(bOnA, now - 60_000)
        field.setLong(cOnA, now - 121_000)
        until("silent node closed", 8_000) { cOnA.isClosed && aOnC.isClosed }
        until("quiet node answered the ping", 8_000) { bOnA.lastActivityMs >= now }
        assertFalse(bOnA.isClosed)
        assertEquals(listOf(bOnA), a.directNodes.toList())
    }
}
