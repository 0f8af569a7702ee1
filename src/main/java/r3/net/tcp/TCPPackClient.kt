package r3.net.tcp

import java.io.IOException
import r3.content.ContentMeta

/**
 * Client side of a content pack served over TCP.
 */
interface TCPPackClient {
    /** Reports the content entries available from the pack. */
    fun listContent(): List<ContentMeta>

    /**
     * Reads up to [maxLength] bytes of the file at [path], starting at [pos].
     */
    @Throws(IOException::class)
    fun readChunk(path: String, pos: Long, maxLength: Int = TCPInputStream.DEFAULT_CHUNK_SIZE): ByteArray
}
