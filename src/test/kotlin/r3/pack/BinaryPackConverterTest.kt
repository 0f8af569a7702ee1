/*
 * The converter started as a user would (a new JVM on the test class path) turns a folder's legacy
 * packs into BinaryPacks with the same entries and bytes, reports an already new one, and leaves no
 * temp file; a file that is no pack stops the run with its error and stays as it was. Also the
 * BinaryPack rules that rests on: append keeps earlier entries, and open reads the legacy layout.
 */
package r3.pack

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import r3.content.BinaryContent
import r3.content.Content
import r3.source.FileSink
import r3.source.FileSource

class BinaryPackConverterTest {
    @TempDir
    lateinit var dir: File

    private fun entries(tag: String) = listOf(
        BinaryContent("$tag one".toByteArray(), "$tag/a.txt", "txt", 1000),
        BinaryContent(ByteArray(70_000) { (it * 7).toByte() }, "$tag/big.bin", "bin", 2000),
        BinaryContent(ByteArray(0), "$tag/empty", "", 3000)
    )

    // The legacy layout LegacyBinaryPack reads: count, then each path, ext, lastModified, length,
    // then all the data.
    private fun writeLegacy(file: File, list: List<BinaryContent>) = DataOutputStream(FileOutputStream(file)).use { out ->
        out.writeInt(list.size)
        for (c in list) {
            writePackString(out, c.path); writePackString(out, c.ext)
            out.writeLong(c.lastModified); out.writeLong(c.length)
        }
        list.forEach { out.write(it.bytes) }
    }

    private fun assertSame(expected: List<BinaryContent>, pack: Iterable<Content>) {
        val got = pack.toList()
        assertEquals(expected.map { listOf(it.path, it.ext, it.lastModified, it.length) },
            got.map { listOf(it.path, it.ext, it.lastModified, it.length) })
        expected.zip(got).forEach { (e, g) -> assertArrayEquals(e.bytes, g.createInputStream().use { it.readBytes() }) }
    }

    private fun runConverter(folder: File): Pair<Int, String> {
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"), "r3.pack.BinaryPackConverterKt", folder.path)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        return p.waitFor() to out
    }

    @Test
    fun convertsFolderAndStopsAtBadFile() {
        val good = File(dir, "good").apply { mkdir() }
        writeLegacy(File(good, "a.pack"), entries("a"))
        writeLegacy(File(good, "b.pack"), entries("b"))
        BinaryPack.create(entries("c"), FileSink(File(good, "c.pack")))
        val cBytes = File(good, "c.pack").readBytes()

        val (code, out) = runConverter(good)
        assertEquals(0, code, out)
        assertTrue(out.contains("Already new format: c.pack"), out)
        for (name in listOf("a", "b")) {
            val f = File(good, "$name.pack")
            assertTrue(BinaryPackConverter.isNewFormat(f))
            assertSame(entries(name), BinaryPack(FileSource(f)))
        }
        assertArrayEquals(cBytes, File(good, "c.pack").readBytes())
        assertEquals(setOf("a.pack", "b.pack", "c.pack"), good.list()!!.toSet())

        val bad = File(dir, "bad").apply { mkdir() }
        File(bad, "a.pack").writeText("this is not a pack at all")
        writeLegacy(File(bad, "z.pack"), entries("z"))
        val zBytes = File(bad, "z.pack").readBytes()
        val (badCode, badOut) = runConverter(bad)
        assertNotEquals(0, badCode)
        assertTrue(badOut.contains("EOFException"), badOut)
        assertEquals("this is not a pack at all", File(bad, "a.pack").readText())
        assertArrayEquals(zBytes, File(bad, "z.pack").readBytes())
        assertEquals(setOf("a.pack", "z.pack"), bad.list()!!.toSet())
    }

    @Test
    fun appendKeepsEarlierEntriesAndOpenReadsLegacy() {
        val f = File(dir, "p.pack")
        BinaryPack.create(entries("a"), FileSink(f))
        BinaryPack.appendWithProgress(entries("b"), FileSink(f, true))
        assertSame(entries("a") + entries("b"), BinaryPack.open(FileSource(f)))

        val legacy = File(dir, "l.pack")
        writeLegacy(legacy, entries("l"))
        assertFalse(BinaryPack.isNewFormat(FileSource(legacy)))
        assertSame(entries("l"), BinaryPack.open(FileSource(legacy)))

        // A pack cut short inside its last entry's bytes is an error, not a shorter entry.
        BinaryPack.create(entries("t").take(2), FileSink(f))
        Files.write(f.toPath(), f.readBytes().copyOf(f.length().toInt() - 1))
        assertThrows(java.io.EOFException::class.java) { BinaryPack(FileSource(f)) }
    }
}
