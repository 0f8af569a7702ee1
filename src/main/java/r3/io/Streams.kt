/*
 * Byte helpers around Writable and InputStream: turning a Writable into its bytes, opening bytes
 * or a file as a DataInputStream, reading until a buffer is full or the stream ends, skipping an
 * exact count of bytes, and closing several resources while ignoring their close errors.
 */
package r3.io

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * The bytes the Writable writes.
 */
fun serialize(w: Writable): ByteArray {
    val bos = ByteArrayOutputStream()
    DataOutputStream(bos).use { w.write(it) }
    return bos.toByteArray()
}

@JvmName("serializeThis")
fun Writable.serialize(): ByteArray = serialize(this)

fun ByteArray.toDataInputStream(): DataInputStream = DataInputStream(ByteArrayInputStream(this))

fun File.toDataInputStream(): DataInputStream = DataInputStream(BufferedInputStream(FileInputStream(this)))

/**
 * Reads len bytes into b at off, stopping early only at the end of the stream; returns the count
 * read, which is below len only at the end (0 when the stream was already at its end).
 */
fun readFixedBytes(istream: InputStream, b: ByteArray, off: Int, len: Int): Int {
    var total = 0
    while (total < len) {
        val n = istream.read(b, off + total, len - total)
        if (n < 0) break
        total += n
    }
    return total
}

/**
 * Fills buf, or stops at the end of the stream; returns the count read.
 */
fun InputStream.readMaxBytes(buf: ByteArray): Int = readFixedBytes(this, buf, 0, buf.size)

/**
 * Skips exactly n bytes, throwing EOFException when the stream ends first.
 */
fun skipFullBytes(istream: InputStream, n: Long) {
    var remaining = n
    while (remaining > 0) {
        val skipped = istream.skip(remaining)
        if (skipped > 0) {
            remaining -= skipped
        } else {
            // skip may return 0 without being at the end, so one byte is read to tell them apart.
            if (istream.read() < 0) {
                throw EOFException("Stream ended with $remaining of $n bytes left to skip")
            }
            remaining--
        }
    }
}

@JvmName("skipFullBytesThis")
fun InputStream.skipFullBytes(n: Long) = skipFullBytes(this, n)

/**
 * Closes each non-null resource in order; an error from one close is ignored and the rest are
 * still closed.
 */
fun closeAll(vararg list: AutoCloseable?) = closeAll(list.asList())

fun closeAll(list: Collection<AutoCloseable?>) {
    for (c in list) {
        try {
            c?.close()
        } catch (_: Throwable) {
        }
    }
}
