/*
 * Finds the response to an HTTP request, or null when this router has none for it.
 */
package r3.http

import java.io.IOException
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response

interface IRouter {
    @Throws(IOException::class)
    fun findRoute(session: IHTTPSession): Response?
}
