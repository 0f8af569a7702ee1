/*
 * Asks each router in list order and returns the first non-null response, or null when none match
 * or the list is empty.
 */
package r3.http

import java.io.IOException
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response

class PipeRouter(val router: List<IRouter>) : IRouter {

    @Throws(IOException::class)
    override fun findRoute(session: IHTTPSession): Response? {
        router.forEach { x ->
            val r = x.findRoute(session)
            if (r != null) {
                return r
            }
        }

        return null
    }
}
