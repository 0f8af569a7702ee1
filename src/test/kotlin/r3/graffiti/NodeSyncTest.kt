/*
 * Job 7 through two real nodes on 127.0.0.1: a message held by A, sealed for an identity of B by
 * an author B has not seen, reaches B once B connects: B learns the author, verifies the metadata,
 * fetches the content (resuming a .part file it already holds) and can decrypt it.
 */
package r3.graffiti

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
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
import r3.pack.BinaryPack
import r3.pke.ContentKey
import r3.pke.EncryptSource
import r3.pke.Identity
import r3.pke.Password256
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource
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

    @Test
    fun messageHeldByAReachesBAfterConnect() {
        val a = node("a")
        val b = node("b")
        val author = Identity()
        val recipient = Identity().also { b.saveIdentity(it) }

        // The sender's side of a message: content encrypted under the sealed password.
        val plain = srnd.getByteArray(150_000)
        val masterPass = Password256(srnd.getByteArray(32))
        val cipher = EncryptSource(deriveSubPassword(masterPass, "content-stream-key"), BinarySource(plain)).createInputStream().readBytes()
        val eMeta = ContentMeta("hello.bin", "bin", plain.size.toLong(), 1L)
            .encrypt(author, recipient.asPeer(), ContentKey(hash256(cipher)), masterPass)
        val key = eMeta.key

        // A holds it (imported with its author); B already has the first part of the content.
        val pack = File(tmp, "in.pack")
        BinaryPack.create(listOf(
            BinaryContent(serialize(eMeta), "meta/$key", "meta"),
            BinaryContent(cipher, "content/$key", "content"),
            BinaryContent(serialize(author.asPeer()), "peer/${eMeta.author}", "peer"),
        ), FileSink(pack))
        assertEquals(GraffitiP2P.ImportResult(1, 0, 1), a.indexStore.importPack(a, FileSource(pack)))
        File(b.tmpDir, "$key.part").writeBytes(cipher.copyOf(70_000))
        assertNull(b.getPeerByKey(eMeta.author))
        val offsets = java.util.concurrent.CopyOnWriteArrayList<Long>()
        b.blockHandler.onStreamProgress = { _, _, header, _ ->
            runCatching { EncryptedContentMessage.read(header.toDataInputStream()).offset }.onSuccess { offsets.add(it) }
        }

        val port = ServerSocket(0).use { it.localPort }
        a.startTCPServer(port)
        val nodeToA = b.getTCPNode("127.0.0.1", port)
        assertTrue(b.waitUntilNodeAuthenticated(nodeToA, 5_000))
        assertArrayEquals(a.serverIdentity.key.arr, b.getNodePeer(nodeToA)!!.key.arr)

        val deadline = System.currentTimeMillis() + 10_000
        while (!b.hasContent(key) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(b.hasContent(key), "content reached B")

        val authorPeer = b.getPeerByKey(eMeta.author)!!
        val got = b.getMetaByKey(key)!!
        assertTrue(got.verify(authorPeer))
        val stored = File(b.contentDir, key.toString())
        assertEquals("hello.bin", got.decrypt(recipient).first.name)
        assertArrayEquals(plain, got.decryptStream(recipient, FileSource(stored)).use { it.readBytes() })
        assertFalse(File(b.tmpDir, "$key.part").exists())
        assertEquals(70_000L, offsets.distinct().single(), "A sent only the part B lacked")
    }
}
