/*
 * Job 8 through two real nodes on 127.0.0.1: B browses A's portal with createPortalPack(nodeToA),
 * listing it and reading every file through TCPInputStream, for a folder, a portal of one .pack
 * and an empty portal (the generated page).
 */
package r3.graffiti

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import r3.content.BinaryContent
import r3.net.tcp.TCPInputStream
import r3.net.tcp.TCPPack
import r3.pack.BinaryPack
import r3.pke.getName
import r3.source.FileSink
import r3.util.srnd

/**
 * Checks that node A's portal folder is served to node B over an authenticated TCP link. Each test
 * calls connect, which starts both nodes under tmp, opens A's server on a free port and waits up
 * to 5 s for B's link to authenticate. It then takes a TCPPack of A's portal from B's
 * portalManager over that node. readAll walks that pack's listing, while read asks for a path by
 * name and so bypasses the listing. Each test's nodes are closed and tmp is deleted afterwards.
 */
class PortalTest {
    private val tmp = Files.createTempDirectory("portal").toFile()
    private val nodes = mutableListOf<GraffitiP2P>()

    @AfterEach
    fun tearDown() {
        nodes.forEach { it.close() }
        tmp.deleteRecursively()
    }

    /** A serving, and B's pack over its node to A. */
    private fun connect(): Pair<GraffitiP2P, TCPPack> {
        val a = GraffitiP2P(File(tmp, "a")).also { nodes.add(it) }
        val b = GraffitiP2P(File(tmp, "b")).also { nodes.add(it) }
        // The port comes from a ServerSocket bound to port 0 and closed again, so it is only known
        // to be free at that moment.
        val port = ServerSocket(0).use { it.localPort }
        a.startTCPServer(port)
        val nodeToA = b.getTCPNode("127.0.0.1", port)
        assertTrue(b.waitUntilNodeAuthenticated(nodeToA, 5_000))
        return a to b.portalManager.createPortalPack(nodeToA)
    }

    /**
     * Pairs each listed entry's path with all of its bytes, in listing order, which the assertions
     * compare against.
     */
    private fun TCPPack.readAll() = map { it.path to it.createInputStream().use { s -> s.readBytes() } }

    /**
     * Requests the path directly, whether or not it is listed, so a hidden or outside path can be
     * probed; the second argument is passed as 10.
     */
    private fun read(pack: TCPPack, path: String) = TCPInputStream(path, 10, pack.client).use { it.readBytes() }

    @Test
    fun folderOfAIsListedAndReadByB() {
        val (a, pack) = connect()
        val big = srnd.getByteArray(150_000) // three chunks
        val page = "<h1>hi</h1>".toByteArray()
        File(a.portalDir, "sub").mkdirs()
        File(a.portalDir, "sub/big.bin").writeBytes(big)
        File(a.portalDir, "index.html").writeBytes(page)
        // The files are written after the pack was made, yet the listing below shows them, so it
        // reflects the folder as it is when read.
        File(a.portalDir, ".hidden").writeText("secret")
        File(a.portalDir, ".git").mkdirs()
        File(a.portalDir, ".git/config").writeText("secret")

        val got = pack.readAll()
        // Only two paths are listed: the dot-file and everything under .git are left out.
        assertEquals(listOf("index.html", "sub/big.bin"), got.map { it.first })
        assertEquals(listOf("html", "bin"), pack.map { it.ext })
        assertArrayEquals(page, got[0].second)
        assertArrayEquals(big, got[1].second)
        // Unknown paths and dot-files read empty, even when asked for by name.
        for (p in listOf("nope.txt", ".hidden", ".git/config", "../server.identity")) assertEquals(0, read(pack, p).size, p)
    }

    @Test
    fun onePackPortalThenEmptyPortal() {
        val (a, pack) = connect()
        val img = srnd.getByteArray(70_000)
        val site = File(a.portalDir, "site.pack")
        // The image entry is stored with backslashes and a leading separator; it is expected to
        // list as "img/a.png".
        BinaryPack.create(listOf(BinaryContent(img, "\\img\\a.png", "png"), BinaryContent("hi".toByteArray(), "index.html", "html")), FileSink(site))
        File(a.portalDir, ".DS_Store").writeText("x")

        val got = pack.readAll()
        assertEquals(listOf("img/a.png", "index.html"), got.map { it.first })
        assertArrayEquals(img, got[0].second)
        assertEquals("hi", String(got[1].second))
        // When the portal is a single .pack, that pack file itself reads empty by name.
        assertEquals(0, read(pack, "site.pack").size)

        site.delete()
        // With the .pack deleted the portal is empty, and the same pack now lists exactly one
        // generated entry.
        val meta = pack.single()
        val html = meta.createInputStream().use { it.readBytes() }
        assertEquals("index.html", meta.path)
        // The listed length must match the bytes actually streamed.
        assertEquals(meta.length, html.size.toLong())
        assertTrue(String(html).contains("${a.serverIdentity.key.getName()}'s Portal"))
    }
}
