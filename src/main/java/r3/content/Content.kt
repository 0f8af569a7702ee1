/*
 * A Content is a Source with a path, an extension and a modification time; its mime type comes
 * from the extension unless an implementation says otherwise (null when the extension is unknown).
 */
package r3.content

import r3.source.Source

interface Content : Source {
    val path: String
    val ext: String
    val lastModified: Long
    val mimeType: String?
        get() = mimeTypeOf(ext)
}

private val mimeTypes = mapOf(
    "html" to "text/html", "htm" to "text/html", "txt" to "text/plain", "css" to "text/css",
    "js" to "text/javascript", "mjs" to "text/javascript", "json" to "application/json",
    "xml" to "application/xml", "svg" to "image/svg+xml", "png" to "image/png",
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
    "ico" to "image/x-icon", "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "wav" to "audio/wav",
    "mp4" to "video/mp4", "webm" to "video/webm", "pdf" to "application/pdf",
    "zip" to "application/zip", "wasm" to "application/wasm", "woff" to "font/woff",
    "woff2" to "font/woff2", "ttf" to "font/ttf"
)

fun mimeTypeOf(ext: String): String? = mimeTypes[ext.lowercase()]
