/*
 * Persists the graffiti store's state under one directory: a storage quota in a properties file
 * and three binary indexes, for message metadata, deleted keys, and ignored identities and
 * content. Each index is read into caller-owned caches at startup by a loadOrMigrate method, which
 * falls back to converting a legacy one-file-per-key directory when no readable index exists.
 * After that, an index is kept current either by cheap appends or by a full rewrite through a temp
 * file that is then moved over the old one. Each index has its own lock, so work on one file never
 * waits for another. The metadata index also keeps a backup copy and counts stale records so it
 * can be compacted, and the export and import methods move messages, content and author peers
 * through a BinaryPack, checking signatures, hashes and lengths before anything is stored.
 */
package r3.graffiti

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import r3.content.BinaryContent
import r3.content.Content
import r3.encryption.constantTimeEquals
import r3.io.consistentFile
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.hash256
import r3.pack.BinaryPack
import r3.pke.EncryptedMetaKey
import r3.pke.IdentityKey
import r3.pke.Peer
import r3.pke.PeerKey
import r3.pke.getName
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource
import r3.source.Source

/**
 * Holds no caches of its own: every method takes the caller's sets and maps, so the caller owns
 * the in-memory state and this class only mirrors it to disk.
 */
class GraffitiIndexStore(val graffitiDir: File) {

    /**
     * Layout is a header (magic int, version short) followed by repeated records of arrival time
     * (long), length (int) and serialized metadata bytes; appends add records in place, and
     * compaction rewrites the whole file.
     */
    val metaIndexFile = File(graffitiDir, "meta.idx")
    /**
     * Copy of the previous meta.idx, taken just before each full rewrite; loadMetaIndex reads it
     * only when meta.idx itself cannot be read.
     */
    val metaIndexBakFile = File(graffitiDir, "meta.idx.bak")
    /**
     * Layout is a header followed by bare 32-byte keys with no count, so a key can be appended
     * without touching the header.
     */
    val deletedIndexFile = File(graffitiDir, "deleted.idx")
    /**
     * Layout is a header, a count and 32-byte identity keys, then a count and 32-byte content
     * keys; because of the counts this file is always rewritten whole and never appended to.
     */
    val ignoredIndexFile = File(graffitiDir, "ignored.idx")

    private val quotaFile = File(graffitiDir, "quota.properties")

    /**
     * Directories from the older layout, holding one file per key and named by the key; they are
     * read once during migration and deleted afterwards.
     */
    private val legacyMetaDir = File(graffitiDir, "meta")
    private val legacyDeletedDir = File(graffitiDir, "deleted")
    private val legacyIgnoredIdentitiesDir = File(graffitiDir, "ignored_identities")
    private val legacyIgnoredContentDir = File(graffitiDir, "ignored_content")

    /**
     * A method holds only the lock of the file it touches. saveMetaIndex is also called while
     * metaIndexLock is already held, which works because JVM monitors are reentrant.
     */
    private val metaIndexLock = Object()
    private val deletedIndexLock = Object()
    private val ignoredIndexLock = Object()

    companion object {
        const val MAGIC_META_INDEX = 0x47524D49     // "GRMI"
        const val MAGIC_DELETED_INDEX = 0x47524449  // "GRDI"
        const val MAGIC_IGNORED_INDEX = 0x47524949  // "GRII"
        const val INDEX_VERSION: Short = 1
        // Upper bound on one record's length in meta.idx; a length outside 1..this on read fails
        // the whole file instead of allocating a huge buffer.
        const val MAX_META_ENTRY_BYTES = 10 * 1024 * 1024
        // When a load sees at least this many stale records, it rewrites the index at once; fewer
        // stale records are only recorded in uncompactedDeletes.
        const val META_INDEX_COMPACT_THRESHOLD = 100
    }

    @Throws(FileNotFoundException::class, FileSystemException::class)
    private fun replaceFileAtomically(tempFile: File, destFile: File) {
        // Tries an atomic replacing move first, then a plain replacing move for file systems
        // without atomic moves, then copy-and-delete, for example across devices; an error in the
        // last step propagates to the caller's catch.
        try {
            Files.move(tempFile.toPath(), destFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Exception) {
            try {
                Files.move(tempFile.toPath(), destFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            } catch (_: Exception) {
                tempFile.copyTo(destFile, overwrite = true, bufferSize = 512 * 1024)
                tempFile.delete()
            }
        }
    }

    /**
     * Falls back to defaultQuota when the file is missing, the quotaBytes key is absent, the value
     * is not a valid long, or reading fails; for example, "quotaBytes=abc" yields defaultQuota.
     */
    fun loadQuota(defaultQuota: Long): Long {
        if (!quotaFile.exists()) return defaultQuota
        return try {
            val props = Properties()
            quotaFile.inputStream().use { props.load(it) }
            val quotaStr = props.getProperty("quotaBytes", defaultQuota.toString())
            val loaded = quotaStr.toLongOrNull() ?: defaultQuota
            log("Loaded storage quota: $loaded bytes")
            loaded
        } catch (e: Exception) {
            log("Failed to load quota: ${e.message}")
            defaultQuota
        }
    }

    /**
     * Writes straight over quota.properties rather than through a temp file; IO errors reach the
     * caller.
     */
    @Throws(IOException::class)
    fun saveQuota(bytes: Long) {
        val props = Properties()
        props.setProperty("quotaBytes", bytes.toString())
        quotaFile.outputStream().use { props.store(it, "Storage Quota Setting") }
        log("Storage quota set to $bytes bytes")
    }

    /**
     * Migration runs only when no readable deleted.idx exists. Legacy file names that fail to
     * become a key are skipped, and the legacy directory is removed after the index has been
     * written.
     */
    fun loadOrMigrateDeleted(deletedCache: MutableSet<EncryptedMetaKey>) {
        val loaded = loadDeletedIndex(deletedCache)
        if (!loaded && legacyDeletedDir.exists()) {
            legacyDeletedDir.listFiles { f -> f.isFile }?.forEach { file ->
                try {
                    deletedCache.add(EncryptedMetaKey(file.name))
                } catch (_: Throwable) {}
            }
            saveDeletedIndex(deletedCache)
            legacyDeletedDir.deleteRecursively()
        }
    }

    /**
     * Returns false when the file is missing or unreadable, so the caller can migrate instead.
     * Keys added before a failure stay in the cache.
     */
    private fun loadDeletedIndex(deletedCache: MutableSet<EncryptedMetaKey>): Boolean {
        synchronized(deletedIndexLock) {
            if (!deletedIndexFile.exists()) return false
            try {
                deletedIndexFile.inputStream().buffered(512 * 1024).use { bis ->
                    DataInputStream(bis).use { dis ->
                        val magic = dis.readInt()
                        if (magic != MAGIC_DELETED_INDEX) throw IOException("Invalid deleted.idx magic")
                        val version = dis.readShort()
                        if (version != INDEX_VERSION) throw IOException("Unsupported deleted.idx version: $version")
                        // Every record is exactly 32 bytes. Reading the first byte on its own
                        // tells a clean end of file (read returns -1) apart from a partial key,
                        // which readFully reports as EOFException.
                        val keyBuf = ByteArray(32)
                        try {
                            while (true) {
                                val first = dis.read()
                                if (first < 0) break
                                keyBuf[0] = first.toByte()
                                dis.readFully(keyBuf, 1, 31)
                                // The copy is needed because keyBuf is reused for every record.
                                deletedCache.add(EncryptedMetaKey(keyBuf.copyOf()))
                            }
                        } catch (_: EOFException) {
                            // A truncated trailing key is dropped, and cut from the file below
                        }
                    }
                }
                val partial = (deletedIndexFile.length() - 6) % 32
                if (partial > 0) RandomAccessFile(deletedIndexFile, "rw").use { it.setLength(deletedIndexFile.length() - partial) }
                return true
            } catch (e: Throwable) {
                log("Failed to load deleted.idx, rebuilding from directory: ${e.message}")
                return false
            }
        }
    }

    /**
     * Writes the whole set to deleted.idx.tmp and then moves it over deleted.idx, so a failed
     * write leaves the previous file intact; errors are logged, not thrown.
     */
    fun saveDeletedIndex(deletedCache: Set<EncryptedMetaKey>) {
        synchronized(deletedIndexLock) {
            try {
                val tempFile = File(graffitiDir, "deleted.idx.tmp")
                tempFile.outputStream().buffered(512 * 1024).use { bos ->
                    DataOutputStream(bos).use { dos ->
                        dos.writeInt(MAGIC_DELETED_INDEX)
                        dos.writeShort(INDEX_VERSION.toInt())
                        for (key in deletedCache) dos.write(key.arr)
                    }
                }
                replaceFileAtomically(tempFile, deletedIndexFile)
            } catch (e: Throwable) {
                log("Failed to save deleted.idx: ${e.message}")
            }
        }
    }

    /**
     * Appends one raw 32-byte key with no header, because the header already exists. When the file
     * is missing, the whole cache is written instead, so in that branch the key reaches disk only
     * if deletedCache holds it.
     */
    fun appendDeletedIndex(key: EncryptedMetaKey, deletedCache: Set<EncryptedMetaKey>) {
        synchronized(deletedIndexLock) {
            if (deletedIndexFile.exists()) {
                try {
                    deletedIndexFile.appendBytes(key.arr)
                } catch (e: Throwable) {
                    log("Failed to append to deleted.idx: ${e.message}")
                }
            } else {
                saveDeletedIndex(deletedCache)
            }
        }
    }

    /**
     * The identities and content directories are migrated independently; the index is written once
     * if either existed, even when both were empty.
     */
    fun loadOrMigrateIgnored(
        ignoredIdentitiesCache: MutableSet<IdentityKey>,
        ignoredContentCache: MutableSet<EncryptedMetaKey>
    ) {
        val loaded = loadIgnoredIndex(ignoredIdentitiesCache, ignoredContentCache)
        if (!loaded) {
            var migrated = false
            if (legacyIgnoredIdentitiesDir.exists()) {
                legacyIgnoredIdentitiesDir.listFiles { f -> f.isFile }?.forEach { file ->
                    try {
                        ignoredIdentitiesCache.add(IdentityKey(file.name))
                    } catch (_: Throwable) {}
                }
                migrated = true
                legacyIgnoredIdentitiesDir.deleteRecursively()
            }
            if (legacyIgnoredContentDir.exists()) {
                legacyIgnoredContentDir.listFiles { f -> f.isFile }?.forEach { file ->
                    try {
                        ignoredContentCache.add(EncryptedMetaKey(file.name))
                    } catch (_: Throwable) {}
                }
                migrated = true
                legacyIgnoredContentDir.deleteRecursively()
            }
            if (migrated) {
                saveIgnoredIndex(ignoredIdentitiesCache, ignoredContentCache)
            }
        }
    }

    /**
     * Reads the two sections in order. A short or corrupt file makes readFully throw, which
     * returns false and leaves any keys added before the failure in the caches.
     */
    private fun loadIgnoredIndex(
        ignoredIdentitiesCache: MutableSet<IdentityKey>,
        ignoredContentCache: MutableSet<EncryptedMetaKey>
    ): Boolean {
        synchronized(ignoredIndexLock) {
            if (!ignoredIndexFile.exists()) return false
            try {
                ignoredIndexFile.inputStream().buffered(512 * 1024).use { bis ->
                    DataInputStream(bis).use { dis ->
                        val magic = dis.readInt()
                        if (magic != MAGIC_IGNORED_INDEX) throw IOException("Invalid ignored.idx magic")
                        val version = dis.readShort()
                        if (version != INDEX_VERSION) throw IOException("Unsupported ignored.idx version: $version")
                        val keyBuf = ByteArray(32)
                        // A negative count read from a damaged file gives an empty loop, not an
                        // error.
                        val idCount = dis.readInt()
                        for (i in 0 until idCount) {
                            dis.readFully(keyBuf)
                            ignoredIdentitiesCache.add(IdentityKey(keyBuf.copyOf()))
                        }
                        val contentCount = dis.readInt()
                        for (i in 0 until contentCount) {
                            dis.readFully(keyBuf)
                            ignoredContentCache.add(EncryptedMetaKey(keyBuf.copyOf()))
                        }
                    }
                }
                return true
            } catch (e: Throwable) {
                log("Failed to load ignored.idx: ${e.message}")
                return false
            }
        }
    }

    fun saveIgnoredIndex(
        ignoredIdentitiesCache: Set<IdentityKey>,
        ignoredContentCache: Set<EncryptedMetaKey>
    ) {
        synchronized(ignoredIndexLock) {
            try {
                val tempFile = File(graffitiDir, "ignored.idx.tmp")
                tempFile.outputStream().buffered(512 * 1024).use { bos ->
                    DataOutputStream(bos).use { dos ->
                        dos.writeInt(MAGIC_IGNORED_INDEX)
                        dos.writeShort(INDEX_VERSION.toInt())

                        // Snapshotting with toList makes each written count match exactly the keys
                        // that follow it.
                        val idList = ignoredIdentitiesCache.toList()
                        dos.writeInt(idList.size)
                        for (idKey in idList) dos.write(idKey.arr)

                        val contentList = ignoredContentCache.toList()
                        dos.writeInt(contentList.size)
                        for (cKey in contentList) dos.write(cKey.arr)
                    }
                }
                replaceFileAtomically(tempFile, ignoredIndexFile)
            } catch (e: Throwable) {
                log("Failed to save ignored.idx: ${e.message}")
            }
        }
    }

    /**
     * If neither meta.idx nor its backup loads, any partial entries are cleared first. Legacy
     * files then supply entries, with their modification time as arrival time; deleted keys and
     * unreadable files are skipped.
     */
    fun loadOrMigrateMeta(
        metaCache: ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: ConcurrentHashMap<EncryptedMetaKey, Long>,
        deletedCache: MutableSet<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ) {
        val loaded = loadMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
        if (!loaded) {
            metaCache.clear()
            metaTimeCache.clear()
            if (legacyMetaDir.exists()) {
                legacyMetaDir.listFiles { f -> f.isFile }?.forEach { file ->
                    try {
                        val eMeta = file.toDataInputStream().use { EncryptedContentMetaData.read(it) }
                        if (!deletedCache.contains(eMeta.key)) {
                            metaCache[eMeta.key] = eMeta
                            metaTimeCache[eMeta.key] = file.lastModified()
                        }
                    } catch (_: Throwable) {}
                }
                saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
                legacyMetaDir.deleteRecursively()
            }
        }
    }

    /**
     * Returns true when the header and every complete record parse; records are merged into the
     * caches as they are read, and stale records are counted for compaction.
     */
    private fun readMetaIndexStream(
        file: File,
        metaCache: ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: ConcurrentHashMap<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ): Boolean {
        if (!file.exists()) return false

        // Counts records that compaction would drop: deleted keys, earlier versions replaced by a
        // later record for the same key, and a truncated tail.
        var staleCount = 0
        // End of the last whole record, past the six header bytes; a partial tail is cut off here
        // so later appends start at a record boundary.
        var validEnd = 6L
        return try {
            file.inputStream().buffered(512 * 1024).use { bis ->
                DataInputStream(bis).use { dis ->
                    val magic = dis.readInt()
                    if (magic != MAGIC_META_INDEX) throw IOException("Invalid meta.idx magic")
                    val version = dis.readShort()
                    if (version != INDEX_VERSION) throw IOException("Unsupported meta.idx version: $version")
                    try {
                        while (true) {
                            // An EOF exactly at a record boundary is the normal end of the file
                            // and is not counted as stale.
                            val arrivalTime = try {
                                dis.readLong()
                            } catch (_: EOFException) {
                                break
                            }
                            val dataLen = dis.readInt()
                            // A length of 0, a negative length or one over the limit makes the
                            // file unreadable as a whole, since the following record boundaries
                            // can no longer be trusted.
                            if (dataLen !in 1..MAX_META_ENTRY_BYTES) throw IOException("Invalid meta entry length in meta.idx: $dataLen")
                            val entryBytes = ByteArray(dataLen)
                            dis.readFully(entryBytes)
                            validEnd += 12L + dataLen
                            // A record whose bytes fail to parse is skipped silently and is not
                            // counted as stale.
                            try {
                                val eMeta = entryBytes.toDataInputStream().use { EncryptedContentMetaData.read(it) }
                                if (deletedCache.contains(eMeta.key)) {
                                    staleCount++
                                } else {
                                    // A later record replaces an earlier one with the same key, so
                                    // the last appended version wins, and the one it replaces
                                    // counts as stale.
                                    if (metaCache.put(eMeta.key, eMeta) != null) {
                                        staleCount++
                                    }
                                    metaTimeCache[eMeta.key] = arrivalTime
                                }
                            } catch (_: Throwable) {}
                        }
                    } catch (_: EOFException) {
                        // A truncated trailing entry counts as stale
                        staleCount++
                    }
                }
            }
            if (validEnd < file.length()) RandomAccessFile(file, "rw").use { it.setLength(validEnd) }
            true
        } catch (e: Throwable) {
            log("Failed to load meta index from ${file.name}: ${e.message}")
            false
        }.also { ok ->
            if (ok && staleCount >= META_INDEX_COMPACT_THRESHOLD) {
                saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
            } else if (ok && staleCount > 0) {
                uncompactedDeletes.set(staleCount)
            }
        }
    }

    /**
     * Entries read from a meta.idx that fails partway remain in the caches, and the backup is then
     * read on top of them. A recovered backup is written back out as the new meta.idx.
     */
    private fun loadMetaIndex(
        metaCache: ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: ConcurrentHashMap<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ): Boolean {
        synchronized(metaIndexLock) {
            if (readMetaIndexStream(metaIndexFile, metaCache, metaTimeCache, deletedCache, uncompactedDeletes)) return true
            if (!readMetaIndexStream(metaIndexBakFile, metaCache, metaTimeCache, deletedCache, uncompactedDeletes)) return false
            log("Recovered metadata from meta.idx.bak")
            saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
            return true
        }
    }

    /**
     * Writes live records oldest first. A key with no arrival time sorts as 0 but is written with
     * the current time. The backup is taken before replacing, and the counter is reset only when
     * the write succeeds.
     */
    fun saveMetaIndex(
        metaCache: Map<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: Map<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ) {
        synchronized(metaIndexLock) {
            try {
                val tempFile = File(graffitiDir, "meta.idx.tmp")
                // Ordering by arrival time gives the same order that successive appends produce,
                // so a compacted file reads back the same way as an appended one.
                val sortedEntries = metaCache.entries
                    .filter { (key, _) -> !deletedCache.contains(key) }
                    .sortedBy { metaTimeCache[it.key] ?: 0L }
                tempFile.outputStream().buffered(512 * 1024).use { bos ->
                    DataOutputStream(bos).use { dos ->
                        dos.writeInt(MAGIC_META_INDEX)
                        dos.writeShort(INDEX_VERSION.toInt())
                        for ((key, eMeta) in sortedEntries) {
                            val ts = metaTimeCache[key] ?: System.currentTimeMillis()
                            val bytes = serialize(eMeta)
                            dos.writeLong(ts)
                            dos.writeInt(bytes.size)
                            dos.write(bytes)
                        }
                    }
                }
                // A failed backup copy does not stop the rewrite.
                if (metaIndexFile.exists()) {
                    try {
                        metaIndexFile.copyTo(metaIndexBakFile, overwrite = true)
                    } catch (_: Throwable) {
                    }
                }
                replaceFileAtomically(tempFile, metaIndexFile)
                uncompactedDeletes.set(0)
            } catch (e: Throwable) {
                log("Failed to save meta.idx: ${e.message}")
            }
        }
    }

    /**
     * serializedBytes lets the caller reuse bytes it has already produced. An append does not
     * change uncompactedDeletes, because it only adds a new record.
     */
    fun appendMetaIndex(
        eMeta: EncryptedContentMetaData, timestamp: Long, serializedBytes: ByteArray?,
        metaCache: Map<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: Map<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ) {
        synchronized(metaIndexLock) {
            // Appending needs the header that only a full save writes, so a missing file is
            // created from the whole cache instead.
            if (metaIndexFile.exists()) {
                try {
                    val bytes = serializedBytes ?: serialize(eMeta)
                    FileOutputStream(metaIndexFile, true).buffered(512 * 1024).use { bos ->
                        DataOutputStream(bos).use { dos ->
                            dos.writeLong(timestamp)
                            dos.writeInt(bytes.size)
                            dos.write(bytes)
                        }
                    }
                } catch (e: Throwable) {
                    log("Failed to append to meta.idx: ${e.message}")
                }
            } else {
                saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
            }
        }
    }

    /**
     * Keys with no metadata are skipped and not counted. Each counted key adds its meta entry, its
     * content if any, and its author's peer record once per author. The result is the number of
     * messages exported; nothing is written when there are none.
     */
    @Throws(IOException::class)
    fun exportMessages(p2p: GraffitiP2P, keys: Collection<EncryptedMetaKey>, destinationFile: File): Int {
        val items = mutableListOf<Content>()
        // Authors already written, so a peer appears once even when it wrote many of the exported
        // messages.
        val peerKeysAdded = mutableSetOf<PeerKey>()
        var count = 0

        for (key in keys) {
            val eMeta = p2p.getMetaByKey(key) ?: continue

            // The meta entry's lastModified carries the arrival time, which importPack restores as
            // the message's time.
            val metaTime = p2p.getMetaTimeByKey(key) ?: System.currentTimeMillis()
            val metaBytes = serialize(eMeta)
            items.add(object : Content, Source by BinarySource(metaBytes) {
                override val path = "meta/$key"
                override val ext = "meta"
                override val length = metaBytes.size.toLong()
                override val lastModified = metaTime
            })

            val contentFile = consistentFile(File(p2p.contentDir, key.toString()))
            // An empty or missing content file falls through to the small-content bytes, and a
            // message with neither is exported as metadata only.
            if (contentFile.exists() && contentFile.length() > 0) {
                items.add(object : Content, Source by FileSource(contentFile) {
                    override val path = "content/$key"
                    override val ext = "content"
                    override val length = contentFile.length()
                    override val lastModified = contentFile.lastModified()
                    override fun createInputStream(): InputStream = FileInputStream(contentFile)
                })
            } else {
                val smallBytes = p2p.getSmallContentBytes(key)
                if (smallBytes != null && smallBytes.isNotEmpty()) {
                    items.add(BinaryContent(smallBytes, "content/$key", "content"))
                }
            }

            if (peerKeysAdded.add(eMeta.author)) {
                val peer = p2p.getPeerByKey(eMeta.author)
                    ?: p2p.listIdentities().find { it.asPeer().key == eMeta.author }?.asPeer()
                if (peer != null) {
                    items.add(BinaryContent(serialize(peer), "peer/${eMeta.author}", "peer"))
                }
            }
            count++
        }

        // Items is empty exactly when count is 0, since every counted key adds a meta entry.
        if (items.isEmpty()) return 0

        destinationFile.parentFile?.mkdirs()
        val sink = FileSink(destinationFile, false)
        BinaryPack.create(items, sink)

        return count
    }

    /**
     * Peers are imported first, so messages in the same pack can be verified against authors the
     * pack itself supplies. Meta and content entries are then paired by key and checked before
     * storing, and new messages are announced together at the end.
     */
    fun importPack(p2p: GraffitiP2P, source: Source): GraffitiP2P.ImportResult {
        val pack = BinaryPack.open(source)

        val entries = pack.toList()

        var importedPeers = 0
        var importedMessages = 0
        var skippedMessages = 0

        for (entry in entries) {
            if (entry.path.startsWith("peer/")) {
                try {
                    val peer = entry.createInputStream().use { input ->
                        Peer.read(DataInputStream(input))
                    }
                    // Only unknown peers are saved; an existing peer record is never overwritten.
                    if (p2p.getPeerByKey(peer.key) == null) {
                        p2p.savePeer(peer)
                        importedPeers++
                    }
                } catch (e: Exception) {
                    log("Failed to import peer entry ${entry.path}: ${e.message}")
                }
            }
        }

        // Entries whose key part does not parse are dropped, and for duplicate paths the last
        // entry wins.
        val metaEntries = mutableMapOf<EncryptedMetaKey, Content>()
        val contentEntries = mutableMapOf<EncryptedMetaKey, Content>()

        for (entry in entries) {
            if (entry.path.startsWith("meta/")) {
                val keyStr = entry.path.removePrefix("meta/")
                try {
                    metaEntries[EncryptedMetaKey(keyStr)] = entry
                } catch (_: Exception) {}
            } else if (entry.path.startsWith("content/")) {
                val keyStr = entry.path.removePrefix("content/")
                try {
                    contentEntries[EncryptedMetaKey(keyStr)] = entry
                } catch (_: Exception) {}
            }
        }

        val newlyImportedKeys = mutableListOf<EncryptedMetaKey>()

        // A content entry without a matching meta entry is never imported.
        for ((key, metaEntry) in metaEntries) {
            if (p2p.isMessageDeleted(key)) {
                skippedMessages++
                continue
            }

            val contentFile = consistentFile(File(p2p.contentDir, key.toString()))
            val contentEntry = contentEntries[key]

            val alreadyHasMeta = p2p.getMetaByKey(key) != null
            val alreadyHasContent = p2p.hasContent(key)

            // A message is skipped when its metadata is already present and there is either
            // nothing new to add or no content in the pack. When the metadata exists but the
            // content is missing and the pack has it, only the content is imported, checked
            // against the existing metadata.
            if (alreadyHasMeta && (alreadyHasContent || contentEntry == null)) {
                skippedMessages++
                continue
            }

            var parsedMeta: EncryptedContentMetaData? = p2p.getMetaByKey(key)
            var parsedMetaBytes: ByteArray? = null
            // Metadata taken from the pack must parse, carry the same key as its path, and verify
            // against its author, who is looked up among known peers and then local identities.
            if (parsedMeta == null) {
                try {
                    val metaBytes = metaEntry.createInputStream().use { it.readBytes() }
                    parsedMeta = DataInputStream(ByteArrayInputStream(metaBytes)).use { EncryptedContentMetaData.read(it) }
                    parsedMetaBytes = metaBytes

                    if (parsedMeta.key != key) {
                        log("Key mismatch for portable meta: expected $key but got ${parsedMeta.key}")
                        skippedMessages++
                        continue
                    }

                    val authorPeer = p2p.getPeerByKey(parsedMeta.author)
                        ?: p2p.getIdentityByKey(IdentityKey(parsedMeta.author.arr))?.asPeer()
                    if (authorPeer == null || !parsedMeta.verify(authorPeer)) {
                        log("Rejecting portable meta $key: missing or invalid author signature for ${parsedMeta.author.getName()}")
                        skippedMessages++
                        continue
                    }
                } catch (e: Exception) {
                    log("Failed to read portable meta for $key: ${e.message}")
                    skippedMessages++
                    continue
                }
            }

            // The content is written to a temp file first, so a body that fails the checks never
            // reaches contentDir.
            var contentSaved = false
            if (contentEntry != null && !alreadyHasContent) {
                val tempFile = File(p2p.tmpDir, "import_${UUID.randomUUID()}.tmp")
                try {
                    tempFile.outputStream().buffered(512 * 1024).use { out ->
                        contentEntry.createInputStream().buffered(512 * 1024).use { inp ->
                            inp.copyTo(out, bufferSize = 512 * 1024)
                        }
                    }

                    val tempSource = FileSource(tempFile)
                    // The hash of the whole file is compared with contentKey in constant time.
                    val hashOk = constantTimeEquals(hash256(tempSource), parsedMeta.contentKey.arr)
                    val recipientId = p2p.getIdentityByKey(parsedMeta.recipient)
                    // When the recipient is a local identity, the metadata is decrypted and the
                    // file length must equal the recorded length; otherwise only the hash check
                    // decides.
                    val decOk = if (hashOk && recipientId != null) {
                        try {
                            val (meta) = parsedMeta.decrypt(recipientId)
                            tempFile.length() == meta.length
                        } catch (_: Exception) {
                            false
                        }
                    } else {
                        hashOk
                    }

                    if (!hashOk || !decOk) {
                        log("Rejecting portable content for $key: hash or decryption check failed")
                        tempFile.delete()
                        skippedMessages++
                        continue
                    }

                    // Move into place; fall back to copying if rename fails
                    if (!tempFile.renameTo(contentFile)) {
                        tempFile.copyTo(contentFile, overwrite = true, bufferSize = 512 * 1024)
                        tempFile.delete()
                    }
                    // contentSaved is set only after the content is in place and p2p has been told
                    // about it.
                    p2p.onImportedContentStored(key, contentFile)
                    contentSaved = true
                } catch (e: Exception) {
                    tempFile.delete()
                    log("Failed to write portable content for $key: ${e.message}")
                }
            }

            var metaSaved = false
            // parsedMetaBytes is set only when the metadata came from the pack, so existing
            // metadata is never rewritten. The original time is the entry's lastModified, or the
            // current time when that is not positive.
            if (!alreadyHasMeta && parsedMetaBytes != null) {
                val originalTime = metaEntry.lastModified.takeIf { it > 0L } ?: System.currentTimeMillis()
                p2p.putImportedMeta(key, parsedMeta, originalTime, parsedMetaBytes)
                metaSaved = true
            }

            // A message counts once, whether its metadata, its content or both were saved.
            if (metaSaved || contentSaved) {
                importedMessages++
                newlyImportedKeys.add(key)
            }
        }

        // Warmup, pushes and quota enforcement run once for the whole batch, with the quota
        // checked last, after all new content is stored.
        if (newlyImportedKeys.isNotEmpty()) {
            p2p.triggerMetaWarmup(newlyImportedKeys)
            for (k in newlyImportedKeys) {
                p2p.pushNewMessage(k)
            }
            p2p.checkAndEnforceQuota()
        }

        return GraffitiP2P.ImportResult(importedMessages, skippedMessages, importedPeers)
    }
}
