/*
 * A NanoHTTPD server that answers each request from an IRouter, and with 404 where the router has
 * no answer.
 */
package r3.http

import fi.iki.elonen.NanoHTTPD
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response

class RouterHttpServer(host: String?, port: Int, val router: IRouter) : NanoHTTPD(host, port) {

    override fun serve(session: IHTTPSession): Response =
        router.findRoute(session) ?: newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
}
