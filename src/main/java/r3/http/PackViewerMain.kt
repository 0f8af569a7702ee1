/*
 * Starts the pack viewer: serves the pack file, zip or folder named by the first argument on
 * 127.0.0.1, at the port given by the second argument (8080 by default), through
 * PackViewer.createHandlers. Request bodies go to temp files in a fresh temp folder.
 */
package r3.http

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.nio.file.Files
import r3.graffiti.CustomTempFileManagerFactory
import r3.io.ZipIterable
import r3.io.log
import r3.pack.BinaryPack
import r3.pack.DirPack
import r3.pack.Pack
import r3.pack.RAMPack
import r3.source.FileSource

const val DEFAULT_PACK_VIEWER_PORT = 8080

fun openViewerPack(file: File): Pack = when {
    file.isDirectory -> DirPack(file)
    file.extension.equals("zip", ignoreCase = true) -> RAMPack(ZipIterable(file).toList())
    else -> BinaryPack.open(FileSource(file))
}

// Starts serving file on 127.0.0.1:port and returns the running server.
fun startPackViewer(file: File, port: Int): RouterHttpServer {
    val tmpDir = Files.createTempDirectory("r3-pack-viewer").toFile().apply { deleteOnExit() }
    val handlers = PackViewer.createHandlers(openViewerPack(file), packName = file.canonicalFile.name)
    val server = RouterHttpServer("127.0.0.1", port, ContentHandlerRouter(handlers, CustomTempFileManagerFactory(tmpDir)))
    server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    return server
}

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        println("Usage: java -cp r3-jar-with-dependencies.jar r3.http.PackViewerMainKt <pack file|zip|folder> [port]")
        return
    }
    val server = startPackViewer(File(args[0]), args.getOrNull(1)?.toInt() ?: DEFAULT_PACK_VIEWER_PORT)
    log("Pack viewer: http://127.0.0.1:${server.listeningPort}${PackViewer.VIEWER_PATH}")
}
