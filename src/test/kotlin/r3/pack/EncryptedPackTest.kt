/*
 * An encrypted pack is created, appended to and opened with its password: every entry comes back
 * with its bytes, the file holds none of the plaintext, and a wrong password is an IOException.
 */
package r3.pack

import java.io.File
import java.io.IOException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import r3.content.BinaryContent
import r3.source.FileSink
import r3.source.FileSource

class EncryptedPackTest {
    @TempDir
    lateinit var dir: File

    private fun entry(name: String, text: String) = BinaryContent(text.repeat(50).toByteArray(), name, "txt", 1234)

    @Test
    fun createAppendOpen() {
        val first = listOf(entry("docs/secret-one.txt", "alpha plaintext "), entry("secret-two.txt", "bravo plaintext "))
        val more = listOf(entry("docs/secret-three.txt", "charlie plaintext "))
        val f = File(dir, "e.pack")
        EncryptedPack.create(first, "pw", FileSink(f), iterations = 1000)
        EncryptedPack.append(more, "pw", f)

        assertTrue(EncryptedPack.isEncryptedPack(FileSource(f)))
        EncryptedPack.open(FileSource(f), "pw").use { pack ->
            val got = pack.toList()
            assertEquals((first + more).map { it.path }, got.map { it.path })
            (first + more).zip(got).forEach { (e, g) ->
                assertArrayEquals(e.bytes, g.createInputStream().use { it.readBytes() })
            }
        }

        val raw = String(f.readBytes(), Charsets.ISO_8859_1)
        for (word in listOf("plaintext", "secret", "R3BP")) assertFalse(raw.contains(word), word)

        assertThrows<IOException> { EncryptedPack.open(FileSource(f), "wrong") }
        assertThrows<IOException> { EncryptedPack.append(more, "wrong", f) }
    }
}
