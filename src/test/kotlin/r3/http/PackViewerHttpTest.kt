/*
 * Job 3: the pack viewer served over HTTP on 127.0.0.1 from a folder, a zip and a pack file;
 * PipeRouter's first-answer rule; a request body reaching the handlers as Content through temp
 * files that are cleared once the request is answered.
 */
package r3.http

import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import r3.content.BinaryContent
import r3.content.Content
import r3.graffiti.CustomTempFileManagerFactory
import r3.pack.BinaryPack
import r3.pack.RAMPack
import r3.source.FileSink

class PackViewerHttpTest {
    @TempDir
    lateinit var dir: File

    private class Reply(val code: Int, val type: String?, val csp: String?, val body: ByteArray) {
        val text get() = String(body)
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * For status 400 and above the body is read from errorStream, since inputStream throws then; a
     * null errorStream gives an empty body.
     */
    private fun request(port: Int, path: String, post: ByteArray? = null): Reply {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        // Two-second timeouts make a stuck server fail the test rather than hang it.
        c.connectTimeout = 2000
        c.readTimeout = 2000
        if (post != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(post) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return Reply(c.responseCode, c.contentType, c.getHeaderField("Content-Security-Policy"),
            stream?.use { it.readBytes() } ?: ByteArray(0))
    }

    private fun <T> serving(file: File, block: (Int) -> T): T {
        val port = freePort()
        val server = startPackViewer(file, port)
        // The finally stops the server even when an assertion inside the block fails, so the port
        // is released.
        try { return block(port) } finally { server.stop() }
    }

    @Test
    fun `viewer serves a folder as a user runs it`() {
        val site = File(dir, "site")
        File(site, "docs").mkdirs()
        File(site, "img").mkdirs()
        File(site, "docs/read_me.txt").writeText("hello")
        File(site, "img/photo.jpg").writeBytes(byteArrayOf(1, 2, 3))
        serving(site) { port ->
            request(port, PackViewer.VIEWER_PATH).run {
                assertEquals(200, code)
                assertTrue(type!!.startsWith("text/html"))
                assertEquals(PackViewer.CSP, csp)
                assertTrue(text.contains("pack_list") && text.contains(PackViewer.INFO_PATH))
            }
            assertEquals("site", JSONObject(request(port, PackViewer.INFO_PATH).text).getString("name"))
            val list = JSONArray(request(port, "/pack_list").text)
            assertEquals(setOf("docs/read_me.txt", "img/photo.jpg"),
                (0 until list.length()).map { list.getJSONObject(it).getString("path") }.toSet())
            request(port, "/docs/read_me.txt").run {
                assertTrue(type!!.startsWith("text/plain"))
                assertEquals("hello", text)
            }
            request(port, "/").run {
                assertEquals(200, code)
                // The root page carries no Content-Security-Policy, unlike the viewer page above.
                assertNull(csp)
                assertTrue(text.contains(PackViewer.VIEWER_PATH))
            }
            // This path is not in the folder, and its last name differs from img/photo.jpg by
            // extension, yet it returns that file's bytes typed image/jpeg.
            request(port, "/any/where/photo.jpeg").run {
                assertEquals("image/jpeg", type)
                assertArrayEquals(byteArrayOf(1, 2, 3), body)
            }
            assertEquals(404, request(port, "/nothing.bin").code)
        }
    }

    @Test
    fun `viewer serves a zip and a pack file`() {
        val zip = File(dir, "a.zip")
        ZipOutputStream(FileOutputStream(zip)).use {
            it.putNextEntry(ZipEntry("sub/z.txt"))
            it.write("zipped".toByteArray())
            it.closeEntry()
        }
        assertEquals("zipped", serving(zip) { request(it, "/sub/z.txt").text })

        val pack = File(dir, "b.pack")
        BinaryPack.create(RAMPack(listOf(BinaryContent("packed".toByteArray(), "p/q.txt", "txt"))), FileSink(pack))
        serving(pack) { port ->
            assertEquals("packed", request(port, "/p/q.txt").text)
            // For a pack file, the info name is the file name with its extension; for the folder
            // it was the folder's name.
            assertEquals("b.pack", JSONObject(request(port, PackViewer.INFO_PATH).text).getString("name"))
        }
    }

    @Test
    fun `PipeRouter answers from the first router that answers`() {
        // Every method of this session returns null; the stub routers never read it.
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHTTPSession::class.java)) { _, _, _ -> null } as IHTTPSession
        val asked = mutableListOf<String>()
        fun router(name: String, answer: Boolean) = object : IRouter {
            override fun findRoute(session: IHTTPSession): Response? {
                asked += name
                return if (answer) NanoHTTPD.newFixedLengthResponse(name) else null
            }
        }
        // Routers are asked in list order and the first non-null answer wins: a is asked, b
        // answers, and c is never asked.
        val r = PipeRouter(listOf(router("a", false), router("b", true), router("c", true))).findRoute(session)
        assertEquals("b", String(r!!.data.readBytes()))
        assertEquals(listOf("a", "b"), asked)
        // When no router answers, or there are none, the result is null.
        assertNull(PipeRouter(listOf(router("d", false))).findRoute(session))
        assertNull(PipeRouter(emptyList()).findRoute(session))
    }

    @Test
    fun `a posted body reaches the handlers as Content through temp files that are cleared`() {
        val tmp = File(dir, "tmp")
        // Bytes run 0..255 and wrap, so a truncated or reordered body would not match.
        val body = ByteArray(5000) { it.toByte() }
        var seen: ByteArray? = null
        var filesDuring = 0
        // The first handler returns null, so the request has to reach the second for "ok" to come
        // back.
        val handlers = listOf(
            ContentHandler { _, _ -> null },
            ContentHandler { header, content: Content? ->
                assertEquals("POST", header.getString("method"))
                assertEquals("/up", header.getString("path"))
                seen = content!!.createInputStream().use { it.readBytes() }
                // The temp files are counted while the handler still runs; one file is expected
                // here and none once the response is sent.
                filesDuring = tmp.listFiles()!!.size
                BinaryContent("ok".toByteArray(), "r.txt", "txt")
            })
        val port = freePort()
        val server = RouterHttpServer("127.0.0.1", port, ContentHandlerRouter(handlers, CustomTempFileManagerFactory(tmp)))
        server.start(2000, true)
        try {
            assertEquals("ok", request(port, "/up", body).text)
        } finally { server.stop() }
        assertArrayEquals(body, seen)
        assertEquals(1, filesDuring)
        assertEquals(0, tmp.listFiles()!!.size)
    }
}
