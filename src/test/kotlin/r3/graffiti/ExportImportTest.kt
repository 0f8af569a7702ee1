/*
 * Job 11 through two real nodes: messages held by A are exported to a pack and imported by B,
 * which verifies the metadata against the author the pack carries and checks the content hash;
 * tampered content and metadata of an unknown author are rejected.
 */
package r3.graffiti

import java.io.File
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
import r3.key.hash256
import r3.pack.BinaryPack
import r3.pke.ContentKey
import r3.pke.EncryptSource
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.pke.Password256
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource
import r3.util.srnd

/** A message sealed as NodeSyncTest does it: its metadata and its encrypted content. */
internal fun sealMessage(author: Identity, to: Identity, size: Int): Pair<EncryptedContentMetaData, ByteArray> {
    // Each message gets a random master password and random content of the given size. The content
    // key is the hash of the encrypted bytes, so the importing node can check content against it.
    val pass = Password256(srnd.getByteArray(32))
    val cipher = EncryptSource(deriveSubPassword(pass, "content-stream-key"), BinarySource(srnd.getByteArray(size))).createInputStream().readBytes()
    return ContentMeta("m.bin", "bin", size.toLong(), 1L).encrypt(author, to.asPeer(), ContentKey(hash256(cipher)), pass) to cipher
}

/**
 * Each test builds its own nodes under one temporary directory. tearDown closes them and deletes
 * it.
 */
class ExportImportTest {
    private val tmp = Files.createTempDirectory("exportimport").toFile()
    private val nodes = mutableListOf<GraffitiP2P>()

    @AfterEach
    fun tearDown() {
        nodes.forEach { it.close() }
        tmp.deleteRecursively()
    }

    private fun node(name: String) = GraffitiP2P(File(tmp, name)).also { nodes.add(it) }

    @Test
    fun exportedMessagesImportOnAnotherNode() {
        val a = node("a")
        val b = node("b")
        // A only knows the author as a peer, and B only holds the recipient's identity. B can
        // therefore verify m1 only through the peer entry the export adds.
        val author = Identity().also { a.savePeer(it.asPeer()) }
        val recipient = Identity().also { b.saveIdentity(it) }
        val (m1, c1) = sealMessage(author, recipient, 100_000)
        val (m2, c2) = sealMessage(author, recipient, 500)
        a.putImportedMeta(m1.key, m1, 11_000L, serialize(m1))
        a.putImportedMeta(m2.key, m2, 12_000L, serialize(m2))
        // Only m1's content is on A's disk, filed under its metadata key, so m2 can travel only as
        // metadata.
        File(a.contentDir, m1.key.toString()).writeBytes(c1)

        val pack = File(tmp, "out/1.pack")
        // A list that has only unknown keys exports nothing, and no pack file is created.
        assertEquals(0, a.indexStore.exportMessages(a, listOf(EncryptedMetaKey(srnd.getByteArray(32))), pack))
        assertFalse(pack.exists())
        // The random key matches nothing and is skipped. The count covers just the two records A
        // holds.
        assertEquals(2, a.indexStore.exportMessages(a, listOf(m1.key, m2.key, EncryptedMetaKey(srnd.getByteArray(32))), pack))
        assertEquals(GraffitiP2P.ImportResult(2, 0, 1), b.indexStore.importPack(b, FileSource(pack)))
        assertTrue(b.getMetaByKey(m1.key)!!.verify(b.getPeerByKey(author.asPeer().key)!!))
        assertEquals(11_000L, b.getMetaTimeByKey(m1.key))
        assertEquals("m.bin", b.getMetaByKey(m2.key)!!.decrypt(recipient).first.name)
        assertArrayEquals(c1, File(b.contentDir, m1.key.toString()).readBytes())
        assertFalse(b.hasContent(m2.key), "exported as metadata only")

        // Once A holds m2's content, a new export brings B only that content.
        File(a.contentDir, m2.key.toString()).writeBytes(c2)
        val pack2 = File(tmp, "2.pack")
        assertEquals(2, a.indexStore.exportMessages(a, listOf(m1.key, m2.key), pack2))
        // The same two keys are exported again, but B now already holds both metadata records.
        // What B gains this time is m2's content.
        assertEquals(GraffitiP2P.ImportResult(1, 1, 0), b.indexStore.importPack(b, FileSource(pack2)))
        assertArrayEquals(c2, File(b.contentDir, m2.key.toString()).readBytes())
    }

    @Test
    fun tamperedContentAndUnknownAuthorAreRejected() {
        val b = node("b")
        val author = Identity()
        val recipient = Identity().also { b.saveIdentity(it) }
        val (m1, c1) = sealMessage(author, recipient, 2_000)
        // The author of m2 is a fresh identity whose peer never goes into the pack, so B has
        // nothing to verify it against.
        val (m2, _) = sealMessage(Identity(), recipient, 10)
        // One changed byte makes c1's hash differ from m1's content key.
        c1[1_000] = (c1[1_000] + 1).toByte()
        val pack = File(tmp, "bad.pack")
        // The pack is built by hand with the entry names meta/, content/ and peer/ plus a key.
        // Each entry's ext matches its prefix.
        BinaryPack.create(listOf(
            BinaryContent(serialize(m1), "meta/${m1.key}", "meta"),
            BinaryContent(c1, "content/${m1.key}", "content"),
            BinaryContent(serialize(author.asPeer()), "peer/${m1.author}", "peer"),
            BinaryContent(serialize(m2), "meta/${m2.key}", "meta"),
        ), FileSink(pack))

        assertEquals(GraffitiP2P.ImportResult(0, 2, 1), b.indexStore.importPack(b, FileSource(pack)))
        // Neither rejected record is stored, and the tampered content is not kept.
        assertNull(b.getMetaByKey(m1.key))
        assertNull(b.getMetaByKey(m2.key))
        assertFalse(b.hasContent(m1.key))
        // No file whose name starts with "import_" is left in B's tmpDir after the rejected
        // import.
        assertTrue(b.tmpDir.listFiles()!!.none { it.name.startsWith("import_") })
    }
}
