/*
 * Presents a remote file of known length as an InputStream by fetching byte ranges through
 * client.readChunk and serving reads from one cached chunk. pos is the logical position, and buf
 * with bufStartPos is the cached window, which is refetched whenever pos falls outside it, for
 * example after skip. Reads never go past length, even if a chunk returns more bytes.
 */
package r3.net.tcp

import java.io.IOException
import java.io.InputStream

/**
 * A pull-based [InputStream] that reads chunks on-demand from a remote
 * node through [TCPPackClient.readChunk].
 *
 * File data is fetched in chunks of [chunkSize] bytes (default 64KB). Each
 * [read] call fetches the next chunk as needed. Only one chunk is held in
 * memory at a time.
 */
class TCPInputStream(
    val path: String,
    val length: Long,
    val client: TCPPackClient,
    val chunkSize: Int = DEFAULT_CHUNK_SIZE
) : InputStream() {
    private var pos = 0L
    /**
     * buf covers positions from bufStartPos up to bufStartPos + buf.size; an empty buf means
     * nothing is cached.
     */
    private var buf = ByteArray(0)
    private var bufStartPos = 0L
    private var closed = false

    companion object {
        const val DEFAULT_CHUNK_SIZE = 64 * 1024
    }

    override fun read(): Int {
        val b = ByteArray(1)
        val n = read(b, 0, 1)
        if (n <= 0) return -1
        // Masking to 0..255 keeps the byte 0xFF from being read as the -1 end marker.
        return b[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
        if (len == 0) return 0

        if (closed) throw IOException("Stream closed")
        if (pos >= length) return -1

        val bufEndPos = bufStartPos + buf.size
        // Load new chunk if needed
        if (buf.size == 0 || pos < bufStartPos || pos >= bufEndPos) {
            val readSize = (length - pos).coerceAtMost(chunkSize.toLong()).toInt()
            if (readSize <= 0) return -1
            // The new window starts at pos. Example: with 64 KiB chunks, after 65536 bytes are
            // read pos equals bufEndPos, so the next read fetches from 65536.
            val fetched = client.readChunk(path, pos, readSize)
            if (fetched.size == 0) return -1
            buf = fetched
            bufStartPos = pos
        }

        val offsetInBuf = (pos - bufStartPos).toInt()
        val availableInBuf = buf.size - offsetInBuf
        if (availableInBuf <= 0) return -1

        // The copy is limited by the caller's len, the bytes left in the buffer and the bytes left
        // in the file, capped to the Int range.
        val toCopy = minOf(
            len,
            minOf(availableInBuf,
                (length - pos).coerceAtMost(Integer.MAX_VALUE.toLong()).toInt())
        )
        if (toCopy <= 0) return -1
        System.arraycopy(buf, offsetInBuf, b, off, toCopy)
        pos += toCopy
        return toCopy
    }

    override fun skip(n: Long): Long {
        if (closed) throw IOException("Stream closed")
        if (n <= 0) return 0L
        val remaining = (length - pos).coerceAtLeast(0)
        val actualSkip = minOf(n, remaining)
        // skip only moves pos without fetching; the next read refetches if pos has left the cached
        // window.
        pos += actualSkip
        return actualSkip
    }

    override fun available(): Int {
        if (closed || pos >= length) return 0
        val bufEndPos = bufStartPos + buf.size
        // Only cached bytes before length count, so 0 means the next read needs a fetch.
        return if (bufStartPos <= pos && pos < bufEndPos) {
            (minOf(bufEndPos, length) - pos).toInt()
        } else {
            0
        }
    }

    override fun close() {
        // After close, read and skip throw, and available returns 0.
        closed = true
        buf = ByteArray(0)
    }
}
