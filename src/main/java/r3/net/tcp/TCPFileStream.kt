/*
 * The file one inbound TCP stream is written to. It opens the file for writing, from its start or
 * appended to what it holds, and tells its handler whether the file is deleted once the stream is
 * delivered (a temp file) or kept (a partial download resumed later).
 */
package r3.net.tcp

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

class TCPFileStream(
    val file: File,
    append: Boolean = false,
    val deleteOnClose: Boolean = true
) : Closeable {
    private val out = BufferedOutputStream(FileOutputStream(file, append), 512 * 1024)

    fun write(data: ByteArray) = out.write(data)

    /** Flushes and closes the file; later calls do nothing. */
    override fun close() = out.close()

    /** Closes the file and deletes it. */
    fun delete() {
        try { close() } catch (_: Exception) {}
        file.delete()
    }
}
