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
        router.forEach { next ->
            val response = next.findRoute(session)
            if (response != null) {
                return response
            }
        }

        return null
    }
}
