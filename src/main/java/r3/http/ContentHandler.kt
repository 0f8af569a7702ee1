/*
 * One step of a handler list: handle answers a request, described by its header JSON ("path",
 * "method"), with Content or passes it on with null; onResponse sees the response that was sent.
 */
package r3.http

import org.json.JSONObject
import org.nanohttpd.protocols.http.response.Response
import r3.content.Content

fun interface ContentHandler {
    fun handle(header: JSONObject, content: Content?): Content?

    fun onResponse(header: JSONObject, response: Response) {}
}
