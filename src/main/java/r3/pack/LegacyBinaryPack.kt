/*
 * Reads the legacy pack layout, which has no magic and keeps its whole index in front: the entry
 * count (int), then for each entry its path and ext (each an unsigned short byte count and UTF-8
 * bytes), lastModified (long) and length (long), then all entries' bytes one after another in index
 * order. The index must account for the file's length exactly, so a file in another layout fails
 * to open with an IOException. Entries read their bytes in place from the source, by offset.
 */
package r3.pack

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import r3.content.Content
import r3.source.Source

class LegacyBinaryPack(val source: Source) : Pack {
    private val entries: List<Content>

    init {
        class Header(val path: String, val ext: String, val lastModified: Long, val length: Long)
        val headers = ArrayList<Header>()
        var dataStart = 4L
        DataInputStream(BufferedInputStream(source.createInputStream())).use { din ->
            val count = din.readInt()
            if (count < 0) throw IOException("Not a legacy pack: entry count $count")
            repeat(count) {
                val path = readPackBytes(din)
                val ext = readPackBytes(din)
                val h = Header(String(path, Charsets.UTF_8), String(ext, Charsets.UTF_8), din.readLong(), din.readLong())
                if (h.length < 0) throw IOException("Not a legacy pack: entry length ${h.length}")
                headers.add(h)
                dataStart += 2 + path.size + 2 + ext.size + 16
            }
        }
        var offset = dataStart
        entries = headers.map { h -> PackEntry(source, offset, h.path, h.ext, h.lastModified, h.length).also { offset += h.length } }
        if (offset != source.length) throw IOException("Not a legacy pack: index covers $offset bytes of ${source.length}")
    }

    override fun iterator(): Iterator<Content> = entries.iterator()
}
