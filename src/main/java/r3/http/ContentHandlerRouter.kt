/*
 * Routes a request through a list of content handlers. The header JSON holds the request's "path"
 * and "method"; a request body is written to a temp file from the temp file manager factory and
 * reaches every handler as Content, and the request's temp files are cleared once it is answered.
 * The first handler to return Content answers with status 200 and the mime type of its ext; a
 * handler that throws answers with status 500. Every handler's onResponse sees the response. When
 * no handler answers, findRoute returns null.
 */
package r3.http

import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONObject
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.tempfiles.ITempFileManager
import org.nanohttpd.util.IFactory
import r3.content.Content
import r3.content.FileContent
import r3.io.consistentPath

class ContentHandlerRouter(
    val handlers: List<ContentHandler>,
    val tempFileManagerFactory: IFactory<ITempFileManager>
) : IRouter {

    override fun findRoute(session: IHTTPSession): Response? {
        val header = JSONObject().put("path", session.uri).put("method", session.method.name)
        val tempFiles = tempFileManagerFactory.create()
        try {
            val body = readBody(session, tempFiles)
            val response = try {
                val content = handlers.firstNotNullOfOrNull { it.handle(header, body) } ?: return null
                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                    content.mimeType ?: "application/octet-stream", content.createInputStream(), content.length)
            } catch (e: Exception) {
                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    NanoHTTPD.MIME_PLAINTEXT, e.toString())
            }
            handlers.forEach { it.onResponse(header, response) }
            return response
        } finally {
            tempFiles.clear()
        }
    }

    // The Content-Length bytes after the request head, as a temp file's Content; null without a body.
    private fun readBody(session: IHTTPSession, tempFiles: ITempFileManager): Content? {
        var left = session.headers["content-length"]?.toLongOrNull() ?: 0L
        if (left <= 0) return null
        val tempFile = tempFiles.createTempFile(null)
        tempFile.open().use { out ->
            val buf = ByteArray(64 * 1024)
            while (left > 0) {
                val n = session.inputStream.read(buf, 0, minOf(left, buf.size.toLong()).toInt())
                if (n < 0) break
                out.write(buf, 0, n)
                left -= n
            }
        }
        val file = File(tempFile.name)
        return FileContent(file, file.parentFile.consistentPath())
    }
}
