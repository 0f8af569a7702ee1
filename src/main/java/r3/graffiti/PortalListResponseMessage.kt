/*
 * Replies to a list request by echoing its request id; the wire form is the type tag followed by
 * that id, and read fails on any other tag.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class PortalListResponseMessage(
    val requestId: Long
) : Writable {
    
    companion object {
        const val type = "portallistresponse"
        
        fun read(dis: DataInputStream): PortalListResponseMessage {
            val messageType = StringWritable.read(dis).str
            check(messageType == type) { "Invalid message type: $messageType" }
            
            // No payload follows the id in either direction.
            val requestId = dis.readLong()
            
            return PortalListResponseMessage(requestId)
        }
    }
    
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
    }
}
