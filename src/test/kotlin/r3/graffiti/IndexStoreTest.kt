/*
 * Job 10 through a real node started, changed, closed and started again: the quota and the
 * indexes load at start and survive a restart (a damaged meta.idx falls back to its backup),
 * legacy one-file-per-key folders migrate, and checkAndEnforceQuota purges the oldest half.
 */
package r3.graffiti

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import r3.content.BinaryContent
import r3.io.serialize
import r3.pack.BinaryPack
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.source.FileSink
import r3.source.FileSource

class IndexStoreTest {
    private val tmp = Files.createTempDirectory("indexstore").toFile()
    private val dir = File(tmp, "n")
    private val nodes = mutableListOf<GraffitiP2P>()

    @AfterEach
    fun tearDown() {
        nodes.forEach { it.close() }
        tmp.deleteRecursively()
    }

    private fun restart(): GraffitiP2P {
        nodes.forEach { it.close() }
        nodes.clear()
        return GraffitiP2P(dir).also { nodes.add(it) }
    }

    @Test
    fun quotaPurgesOldestHalfAndIndexesSurviveRestart() {
        GraffitiIndexStore(dir.apply { mkdirs() }).saveQuota(2_500)
        var p2p = restart()
        assertEquals(2_500L, p2p.quota)
        val author = Identity()
        val msgs = List(4) { sealMessage(author, Identity(), 1_000) }.withIndex()
        val pack = File(tmp, "in.pack")
        // Four messages of 1000 bytes each, arrival times 1000..4000 in shuffled order.
        BinaryPack.create(listOf(BinaryContent(serialize(author.asPeer()), "peer/${author.key}", "peer")) +
            msgs.shuffled().flatMap { (i, mc) -> listOf(BinaryContent(serialize(mc.first), "meta/${mc.first.key}", "meta", 1_000L * (i + 1)),
                BinaryContent(mc.second, "content/${mc.first.key}", "content")) }, FileSink(pack))
        assertEquals(GraffitiP2P.ImportResult(4, 0, 1), p2p.indexStore.importPack(p2p, FileSource(pack)))

        fun check(p: GraffitiP2P) {
            msgs.take(2).map { it.value.first }.forEach { m -> assertTrue(p.isMessageDeleted(m.key)); assertNull(p.getMetaByKey(m.key)); assertFalse(p.hasContent(m.key)) }
            msgs.drop(2).forEach { (i, mc) -> assertEquals(1_000L * (i + 1), p.getMetaTimeByKey(mc.first.key)); assertTrue(p.hasContent(mc.first.key)) }
            assertEquals(2_500L, p.quota)
        }
        check(p2p)
        p2p = restart()
        check(p2p)
        assertEquals(GraffitiP2P.ImportResult(0, 4, 0), p2p.indexStore.importPack(p2p, FileSource(pack)))
        // A meta.idx that no longer reads falls back to meta.idx.bak, taken before the purge's rewrite.
        p2p.close()
        p2p.indexStore.metaIndexFile.writeBytes(byteArrayOf(1, 2, 3))
        check(restart())
    }

    @Test
    fun legacyFoldersMigrate() {
        val (m1, _) = sealMessage(Identity(), Identity(), 10)
        val (m2, _) = sealMessage(Identity(), Identity(), 10)
        val ignoredId = Identity().key
        fun legacy(sub: String, name: Any, bytes: ByteArray = ByteArray(0)) =
            File(dir, "$sub/$name").apply { parentFile.mkdirs(); writeBytes(bytes) }
        legacy("meta", m1.key, serialize(m1)).setLastModified(5_000L)
        legacy("meta", m2.key, serialize(m2))
        legacy("deleted", m2.key)
        legacy("deleted", "not-a-key")
        legacy("ignored_identities", ignoredId)
        legacy("ignored_content", m1.key)

        var p2p = restart()
        listOf("meta", "deleted", "ignored_identities", "ignored_content").forEach { assertFalse(File(dir, it).exists(), it) }
        // A partial trailing record, as a crash during an append leaves it, drops only itself,
        // and a record appended after it reads back.
        p2p.indexStore.metaIndexFile.appendBytes(ByteArray(10))
        p2p = restart()
        val (m3, _) = sealMessage(Identity(), Identity(), 10)
        p2p.putImportedMeta(m3.key, m3, 7_000L, serialize(m3))
        p2p = restart()
        assertEquals(7_000L, p2p.getMetaTimeByKey(m3.key))
        assertEquals(5_000L, p2p.getMetaTimeByKey(m1.key))
        assertTrue(p2p.isMessageDeleted(m2.key))
        assertNull(p2p.getMetaByKey(m2.key))
        val ids = mutableSetOf<IdentityKey>()
        val contents = mutableSetOf<EncryptedMetaKey>()
        p2p.indexStore.loadOrMigrateIgnored(ids, contents)
        assertEquals(setOf(ignoredId), ids)
        assertEquals(setOf(m1.key), contents)
    }
}
