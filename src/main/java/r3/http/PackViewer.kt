/*
 * Serves a built-in HTML viewer page loaded from the classpath and builds the ordered list of
 * content handlers that surround a pack with it. The list always runs in this order: log router,
 * then the handler for the viewer and info paths, then the welcome handler (left out when the
 * viewer owns "/"), then the pack and template handlers, then a fallback viewer handler. The
 * viewer page and the info JSON are answered by synthetic paths. A Content-Security-Policy header
 * is added only to responses for those viewer paths.
 */
package r3.http

import java.io.InputStream
import org.nanohttpd.protocols.http.response.Response
import r3.content.BinaryContent
import r3.content.Content
import org.json.JSONObject
import r3.pack.Pack
import r3.pack.RAMPack

object PackViewer {
    // Path under classpath root
    const val RESOURCE_PATH = "playlist/index.html"

    // Synthetic paths only used by the Pack Viewer stack
    const val VIEWER_PATH = "/__pack_viewer__"
    const val INFO_PATH = "/__pack_viewer_info__"

    // Content Security Policy for the viewer page: allow inline styles/scripts and data/blob URIs for media/fonts.
    const val CSP = "default-src 'self' data: blob: 'unsafe-inline' 'unsafe-eval'; img-src 'self' data: blob:; media-src 'self' data: blob:; connect-src 'self'; font-src 'self' data:; object-src 'none'; base-uri 'self';"

    /**
     * The resource is read once, on first use, and then cached. Three class loaders are tried in
     * turn, and the first stream found is closed after reading. If none finds the resource, an
     * IllegalStateException is thrown on every access.
     */
    private val defaultViewerBytes: ByteArray by lazy {
        val stream: InputStream = Thread.currentThread().contextClassLoader?.getResourceAsStream(RESOURCE_PATH)
            ?: PackViewer::class.java.classLoader?.getResourceAsStream(RESOURCE_PATH)
            ?: ClassLoader.getSystemResourceAsStream(RESOURCE_PATH)
            ?: error("Failed to load built-in Pack Viewer resource from classpath ($RESOURCE_PATH)")
        stream.use { it.readBytes() }
    }

    // Built-in Pack Viewer HTML bytes (copy to caller so callers can mutate safely)
    @JvmStatic
    fun loadViewerHtmlBytes(): ByteArray {
        return defaultViewerBytes.copyOf()
    }

    @JvmStatic
    fun loadViewerContent(): BinaryContent {
        // Unlike loadViewerHtmlBytes, this passes the cached array itself rather than a copy.
        return BinaryContent(defaultViewerBytes, name = "index.html", type = "html")
    }

    @JvmStatic
    fun createDefaultTemplatePack(): Pack {
        // The result is an in-memory pack holding only the viewer page, named index.html.
        return RAMPack(listOf(loadViewerContent()))
    }

    // Build the handler list for Pack Viewer.
    // Java-friendly defaults: provide packName default "Pack Viewer", loose=true, viewerContentProvider default -> loadViewerContent().
    @JvmOverloads
    @JvmStatic
    fun createHandlers(
        pack: Pack,
        packName: String = "Pack Viewer",
        loose: Boolean = true,
        templatePack: Pack? = null,
        overrideTemplate: Boolean = false,
        serveViewerAtRoot: Boolean = false,
        logErrorsOnly: Boolean = false,
        viewerContentProvider: () -> Content = { loadViewerContent() }
    ): List<ContentHandler> {
        // Precompute the info JSON bytes once to avoid repeated JSON construction
        val infoBytes = JSONObject().put("name", packName).toString().toByteArray(Charsets.UTF_8)

        // The viewer claims "/" only when asked to and when no template pack is given, because a
        // template pack may supply its own root page.
        val viewerShouldServeRoot = serveViewerAtRoot && templatePack == null

        val handlers = mutableListOf<ContentHandler>()

        // Always include a LogRouter.
        handlers += HandlerFactory.createLogRouter(logErrorsOnly)

        // add CSP handler for the viewer pages (keeps inline styles/scripts working inside the viewer)
        handlers += object: ContentHandler {
            override fun handle(header: JSONObject, content: Content?): Content? {
                // A header with no path gives an empty string, which matches no case, so this
                // handler returns null.
                val path = header.optString("path", "")
                return when (path) {
                    VIEWER_PATH -> viewerContentProvider()
                    "/" -> if (viewerShouldServeRoot) viewerContentProvider() else null
                    // The JSON is built once per call to createHandlers. For example, packName
                    // "Pack Viewer" gives {"name":"Pack Viewer"}.
                    INFO_PATH -> BinaryContent(infoBytes, name = "pack_info.json", type = "json")
                    else -> null
                }
            }

            override fun onResponse(header: JSONObject, response: Response) {
                val path = header.optString("path", "")
                // This condition mirrors the cases in handle that serve the viewer. The fallback
                // handler at the end never adds this header.
                if (path == VIEWER_PATH || (viewerShouldServeRoot && path == "/")) {
                    response.addHeader("Content-Security-Policy", CSP)
                }
            }
        }

        // The welcome handler is added only when the viewer is not claiming "/".
        if (!viewerShouldServeRoot) {
            handlers += HandlerFactory.createWelcomeHandler()
        }

        // Template pack takes precedence over the pack, except for pack_list.
        if (overrideTemplate && templatePack != null) {
            val template = HandlerFactory.createPackHandler(templatePack, loose)
            handlers += object : ContentHandler {
                override fun handle(header: JSONObject, content: Content?): Content? {
                    // Removing the prefix means both "/pack_list" and "pack_list" get null here,
                    // which leaves that path to the pack handler added next.
                    val path = header.optString("path", "").removePrefix("/")
                    return when (path) {
                        "pack_list" -> null
                        else -> template.handle(header, content)
                    }
                }

                override fun onResponse(header: JSONObject, response: Response) {
                    // Unlike handle, every response is forwarded here, including those for
                    // pack_list.
                    template.onResponse(header, response)
                }
            }
            handlers += HandlerFactory.createPackHandler(pack, loose)
        } else {
            handlers += HandlerFactory.createPackHandler(pack, loose)

            // Without overrideTemplate, the template pack comes after the main pack.
            if (templatePack != null) {
                handlers += HandlerFactory.createPackHandler(templatePack, loose)
            }
        }

        // Final fallback: serve the viewer page for "/" and "/index.html"
        handlers += ContentHandler { header, _ ->
            val path = header.optString("path", "/")
            // This handler defaults a missing path to "/", so a request with no path gets the
            // viewer here, unlike the earlier handler.
            if (path == "/" || path == "/index.html") viewerContentProvider() else null
        }

        return handlers
    }
}
