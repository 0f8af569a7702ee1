/*
 * LoosePackMap finds entries by exact, backslashed, differently cased and underscore-less paths,
 * across .htm/.html and .jpg/.jpeg, and "/" as the index page; a DirPack and a ZipIterable read as
 * packs through it.
 */
package r3.pack

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import r3.content.BinaryContent
import r3.content.Content
import r3.io.ZipIterable

class LoosePackMapTest {
    @TempDir
    lateinit var dir: File

    /**
     * Reads a matched entry as text. A null lookup fails here with a NullPointerException.
     */
    private fun text(c: Content?) = c!!.createInputStream().use { String(it.readBytes()) }

    @Test
    fun resolvesLoosePaths() {
        // Each entry's body is its own path, so text(...) names which entry a lookup hit. The ext
        // is what follows the last dot, or "" when there is none.
        fun e(path: String) = BinaryContent(path.toByteArray(), path, path.substringAfterLast('.', ""))
        val map = LoosePackMap(RAMPack(listOf(e("site/index.html"), e("site/Img/My_Photo.jpg"),
            e("site/page.htm"), e("site/docs/read_me.txt"), e("other/page2.html"))))
        assertEquals("site/page.htm", text(map.get("site/page.htm")))
        // Both the separators and the case differ from the stored path.
        assertEquals("site/Img/My_Photo.jpg", text(map.get("site\\img\\my_photo.JPG")))
        assertEquals("site/docs/read_me.txt", text(map.get("SITE/Docs/readme.txt")))
        assertEquals("site/page.htm", text(map.get("site/page.html")))
        // This lookup drops the "site/" prefix and the underscore, changes case, and swaps .jpeg
        // for .jpg, yet still hits.
        assertEquals("site/Img/My_Photo.jpg", text(map.get("img/myphoto.jpeg")))
        // An extra leading folder "x/" is tolerated, and .htm matches .html.
        assertEquals("other/page2.html", text(map.get("x/other/page2.htm")))
        assertEquals("site/index.html", text(map.get("/")))
        assertNull(map.get("site/missing.txt"))
        // Plain PackMap matches exactly, so a case difference finds nothing.
        assertNull(PackMap(listOf(e("a.txt"))).get("A.txt"))
    }

    @Test
    fun dirAndZipReadAsPacks() {
        val root = File(dir, "root")
        File(root, "sub").mkdirs()
        File(root, "index.html").writeText("home")
        File(root, "sub/a.txt").writeText("dir a")
        val dirMap = LoosePackMap(DirPack(root))
        // DirPack paths are relative to root and use forward slashes.
        assertEquals(setOf("index.html", "sub/a.txt"), DirPack(root).map { it.path }.toSet())
        assertEquals("dir a", text(dirMap.get("sub/a.txt")))
        assertEquals("home", text(dirMap.get("/")))

        val zip = File(dir, "z.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("web/index.html")); z.write("zip home".toByteArray())
            z.putNextEntry(ZipEntry("web/b.txt")); z.write("zip b".toByteArray())
        }
        val zipPack = RAMPack(ZipIterable(zip).toList())
        assertEquals(listOf("web/index.html", "web/b.txt"), zipPack.map { it.path })
        assertEquals("zip b", text(PackMap(zipPack.toList()).get("web/b.txt")))
        // "/" finds the index page even though it sits under "web/".
        assertEquals("zip home", text(LoosePackMap(zipPack).get("/")))
    }
}
