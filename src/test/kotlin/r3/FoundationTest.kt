/*
 * Foundation rules the jobs rest on: BlockWritable refuses a negative or too long length,
 * readMaxBytes fills across short reads, skipFullBytes (both forms) skips exactly or throws
 * EOFException, a directory's consistentPath ends in '/' and prefixes its files' paths, and the
 * EncryptedSequence keystream is its own inverse and seekable at any offset.
 */
package r3

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import r3.content.FileContent
import r3.io.*
import r3.math.EncryptedSequence
import r3.pke.Password256
import r3.source.BlockWritable

class FoundationTest {
    @Test
    fun blockLengthChecked() {
        fun block(len: Int) = (byteArrayOf(0, 0, 0, len.toByte()) + ByteArray(8)).toDataInputStream()
        assertEquals(4, BlockWritable.read(block(4), 4).arr.size)
        assertThrows<IOException> { BlockWritable.read(block(5), 4) }
        assertThrows<IOException> { BlockWritable.read(byteArrayOf(-1, -1, -1, -2).toDataInputStream()) }
    }

    @Test
    fun readAndSkipExactly() {
        // a stream that reads one byte at a time and never skips
        fun slow() = object : FilterInputStream(ByteArrayInputStream(ByteArray(10) { it.toByte() })) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1))
            override fun skip(n: Long) = 0L
        }
        val buf = ByteArray(6)
        assertEquals(6, slow().readMaxBytes(buf))
        assertEquals(4, slow().also { it.skipFullBytes(6) }.readMaxBytes(buf))
        val s: InputStream = slow()
        skipFullBytes(s, 3)
        assertEquals(3, s.read())
        assertThrows<EOFException> { ByteArrayInputStream(ByteArray(10)).skipFullBytes(11) }
        assertThrows<EOFException> { skipFullBytes(slow(), 11) }
    }

    @Test
    fun consistentPaths(@TempDir dir: File) {
        val f = File(dir, "sub/a.txt").also { it.parentFile.mkdirs(); it.writeText("x") }
        val root = File(dir, "sub/..").consistentPath()
        assertTrue(root.endsWith("/"))
        assertFalse(f.consistentPath().endsWith("/"))
        assertEquals("sub/a.txt", f.consistentPath().removePrefix(root))
        assertEquals("sub/a.txt", dir.makeRelativePath(f))
        assertEquals("sub/a.txt", FileContent(f, dir.consistentPath()).path)
        assertEquals("txt", FileContent(f, root).ext)
    }

    @Test
    fun keystreamSeekableAndSelfInverse() {
        val plain = ByteArray(100) { (it * 7).toByte() }
        EncryptedSequence.createSequence(Password256(ByteArray(32) { it.toByte() })).use { seq ->
            val whole = plain.copyOf().also { seq.xor(it, 0, it.size, 1000) }
            assertFalse(whole.contentEquals(plain))
            for (i in plain.indices) assertEquals((plain[i].toInt() xor seq.get(1000L + i).toInt()).toByte(), whole[i])
            // decrypt in pieces starting at odd offsets inside blocks
            val back = whole.copyOf()
            seq.xor(back, 0, 13, 1000)
            seq.xor(back, 13, 40, 1013)
            seq.xor(back, 53, 47, 1053)
            assertArrayEquals(plain, back)
            seq.close()
            assertThrows<IllegalStateException> { seq.xor(back, 0, 1, 0) }
        }
    }
}
