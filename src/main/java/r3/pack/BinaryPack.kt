/*
 * The BinaryPack layout: the 4-byte magic "R3BP", then one self-describing record per entry:
 * path and ext (each an unsigned short byte count and UTF-8 bytes), lastModified (long), length
 * (long), then the entry's bytes. With no count or index in front, appending entries only adds
 * records at the end. Opening scans the records once; each entry then reads its bytes in place from
 * the source, by offset, so a decrypting source works the same. open tells the new layout from the
 * legacy one by the magic.
 */
package r3.pack

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import r3.content.Content
import r3.io.skipFullBytes
import r3.source.Sink
import r3.source.Source

open class BinaryPack(val source: Source) : Pack {
    private val entries: List<Content> = readEntries(source)

    override fun iterator(): Iterator<Content> = entries.iterator()

    companion object {
        private val MAGIC = "R3BP".toByteArray(Charsets.US_ASCII)

        /**
         * True when the source starts with the magic; a source shorter than 4 bytes is not new.
         */
        fun isNewFormat(source: Source): Boolean =
            source.createInputStream().use { it.readNBytes(MAGIC.size) }.contentEquals(MAGIC)

        /**
         * Opens the source in whichever layout it holds: BinaryPack or LegacyBinaryPack.
         */
        fun open(source: Source): Pack = if (isNewFormat(source)) BinaryPack(source) else LegacyBinaryPack(source)

        /**
         * Writes a new pack of content to sink; progress gets whole percentages of the bytes written.
         */
        fun create(content: Iterable<Content>, sink: Sink, progress: (Int) -> Unit = {}) {
            createWithProgress(content, sink) { written, total, _ ->
                progress(if (total > 0) (written * 100 / total).toInt() else 100)
            }
        }

        /**
         * Writes the magic and a record for each entry to a fresh stream of sink. onProgress gets
         * (bytes of entry data written, total bytes of entry data, phase): phase "data" after each
         * buffer copied and "entry" after each entry, so an all-empty pack still reports per entry.
         */
        fun createWithProgress(
            content: Iterable<Content>,
            sink: Sink,
            bufferSize: Int = 512 * 1024,
            onProgress: (Long, Long, String) -> Unit = { _, _, _ -> }
        ) = writeRecords(content, sink, bufferSize, true, onProgress)

        /**
         * Writes only records, for a sink that appends to an existing pack.
         */
        fun appendWithProgress(
            content: Iterable<Content>,
            sink: Sink,
            bufferSize: Int = 512 * 1024,
            onProgress: (Long, Long, String) -> Unit = { _, _, _ -> }
        ) = writeRecords(content, sink, bufferSize, false, onProgress)

        private fun writeRecords(
            content: Iterable<Content>,
            sink: Sink,
            bufferSize: Int,
            withMagic: Boolean,
            onProgress: (Long, Long, String) -> Unit
        ) {
            val list = content.toList()
            val total = list.sumOf { it.length }
            var written = 0L
            val buf = ByteArray(bufferSize)
            DataOutputStream(BufferedOutputStream(sink.createOutputStream(), bufferSize)).use { out ->
                if (withMagic) out.write(MAGIC)
                for (c in list) {
                    writePackString(out, c.path)
                    writePackString(out, c.ext)
                    out.writeLong(c.lastModified)
                    out.writeLong(c.length)
                    c.createInputStream().use { input ->
                        var left = c.length
                        while (left > 0) {
                            val n = input.read(buf, 0, minOf(left, buf.size.toLong()).toInt())
                            if (n < 0) throw EOFException("${c.path} ended ${left} bytes before its length")
                            out.write(buf, 0, n)
                            left -= n
                            written += n
                            onProgress(written, total, "data")
                        }
                    }
                    onProgress(written, total, "entry")
                }
            }
        }

        private fun readEntries(source: Source): List<Content> {
            val entries = ArrayList<Content>()
            var pos = MAGIC.size.toLong()
            DataInputStream(BufferedInputStream(source.createInputStream())).use { din ->
                val magic = din.readNBytes(MAGIC.size)
                if (!magic.contentEquals(MAGIC)) throw IOException("Not a BinaryPack (no magic)")
                while (true) {
                    // A clean end falls between records; an end inside one is an EOFException.
                    val first = din.read()
                    if (first < 0) break
                    val path = ByteArray((first shl 8) or din.readUnsignedByte()).also { din.readFully(it) }
                    val ext = readPackBytes(din)
                    val lastModified = din.readLong()
                    val length = din.readLong()
                    if (length < 0) throw IOException("Negative entry length $length at $pos")
                    pos += 2 + path.size + 2 + ext.size + 16
                    entries.add(PackEntry(source, pos, String(path, Charsets.UTF_8), String(ext, Charsets.UTF_8), lastModified, length))
                    din.skipFullBytes(length)
                    pos += length
                }
            }
            // A file stream may skip past its end, so a cut-off last entry shows only here.
            if (pos > source.length) throw EOFException("Pack ends ${pos - source.length} bytes inside its last entry")
            return entries
        }
    }
}

/**
 * A string as an unsigned short byte count and its UTF-8 bytes.
 */
internal fun writePackString(out: DataOutputStream, s: String) {
    val bytes = s.toByteArray(Charsets.UTF_8)
    if (bytes.size > 0xFFFF) throw IOException("String too long for a pack: ${bytes.size} bytes")
    out.writeShort(bytes.size)
    out.write(bytes)
}

internal fun readPackBytes(din: DataInputStream): ByteArray =
    ByteArray(din.readUnsignedShort()).also { din.readFully(it) }

/**
 * An entry whose bytes lie at offset in source; each stream opens the source, skips to the offset
 * and ends after length bytes.
 */
internal class PackEntry(
    private val source: Source,
    private val offset: Long,
    override val path: String,
    override val ext: String,
    override val lastModified: Long,
    override val length: Long
) : Content {
    override fun createInputStream(): InputStream {
        val input = source.createInputStream()
        try {
            input.skipFullBytes(offset)
        } catch (t: Throwable) {
            input.close()
            throw t
        }
        return object : FilterInputStream(input) {
            private var left = length

            override fun read(): Int {
                if (left <= 0) return -1
                val b = super.read()
                if (b >= 0) left--
                return b
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                if (left <= 0) return -1
                val n = super.read(b, off, minOf(len.toLong(), left).toInt())
                if (n > 0) left -= n
                return n
            }

            override fun skip(n: Long): Long {
                val skipped = super.skip(minOf(n, left))
                left -= skipped
                return skipped
            }

            override fun available(): Int = minOf(super.available().toLong(), left).toInt()
            override fun markSupported(): Boolean = false
        }
    }
}
