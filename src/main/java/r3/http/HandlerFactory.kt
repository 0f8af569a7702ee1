/*
 * Builds the common content handlers: a log router that logs requests and response statuses and
 * answers nothing, a welcome page at "/", and a pack handler that lists a pack at "pack_list" and
 * answers any other path with the entry found through LoosePackMap or PackMap. resolveFile maps a
 * request path to a file under a root directory.
 */
package r3.http

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.nanohttpd.protocols.http.response.Response
import r3.content.BinaryContent
import r3.content.Content
import r3.io.log
import r3.pack.LoosePackMap
import r3.pack.Pack
import r3.pack.PackMap

object HandlerFactory {

    // Logs "METHOD path" for each request and "status path" for each response; with
    // logErrorsOnly, only responses with an error status (400 and up).
    @JvmStatic
    fun createLogRouter(logErrorsOnly: Boolean): ContentHandler = object : ContentHandler {
        override fun handle(header: JSONObject, content: Content?): Content? {
            if (!logErrorsOnly) log("${header.optString("method")} ${header.optString("path")}")
            return null
        }

        override fun onResponse(header: JSONObject, response: Response) {
            val status = response.status.requestStatus
            if (!logErrorsOnly || status >= 400) log("$status ${header.optString("path")}")
        }
    }

    @JvmStatic
    fun createWelcomeHandler(): ContentHandler {
        val page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pack Viewer</title></head>" +
            "<body><h1>Pack Viewer</h1><p><a href=\"${PackViewer.VIEWER_PATH}\">Open the viewer</a></p>" +
            "<p><a href=\"/pack_list\">pack_list</a></p></body></html>").toByteArray(Charsets.UTF_8)
        return ContentHandler { header, _ ->
            if (header.optString("path") == "/") BinaryContent(page, name = "index.html", type = "html") else null
        }
    }

    // The pack is read once: "pack_list" (with or without a leading slash) gives its entries as a
    // JSON array of {path, ext, length, lastModified}; other paths are looked up without the
    // leading slash.
    @JvmStatic
    fun createPackHandler(pack: Pack, loose: Boolean): ContentHandler {
        val list = pack.toList()
        val map: PackMap = if (loose) LoosePackMap(list, null) else PackMap(list)
        val listBytes = JSONArray(list.map {
            JSONObject().put("path", it.path).put("ext", it.ext).put("length", it.length).put("lastModified", it.lastModified)
        }).toString().toByteArray(Charsets.UTF_8)
        return ContentHandler { header, _ ->
            val path = header.optString("path", "").removePrefix("/")
            if (path == "pack_list") BinaryContent(listBytes, name = "pack_list.json", type = "json") else map.get(path)
        }
    }
}

// The file for path under root; a path that leads out of root (through "..") throws.
@Throws(IOException::class)
fun resolveFile(root: File, path: String): File {
    val base = root.toPath().toAbsolutePath().normalize()
    val resolved = base.resolve(path.trimStart('/', '\\')).normalize()
    if (!resolved.startsWith(base)) throw IOException("Path leaves ${root}: $path")
    return resolved.toFile()
}
