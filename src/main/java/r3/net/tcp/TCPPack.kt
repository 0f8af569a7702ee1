/*
 * A Pack over a TCPPackClient: each iteration lists the client's content afresh, and each entry
 * reads its bytes on demand through a TCPInputStream.
 */
package r3.net.tcp

import java.io.InputStream
import r3.content.Content
import r3.pack.Pack

class TCPPack(val client: TCPPackClient) : Pack {
    override fun iterator(): Iterator<Content> = client.listContent().map { meta ->
        object : Content {
            override val path = meta.name
            override val ext = meta.ext
            override val length = meta.length
            override val lastModified = meta.lastModified
            override fun createInputStream(): InputStream = TCPInputStream(meta.name, meta.length, client)
        }
    }.iterator()
}
