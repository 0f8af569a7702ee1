/*
 * Requests a listing, carrying only a request id after the type tag; read checks the tag and then
 * reads the id that write emitted.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class PortalListRequestMessage(
    val requestId: Long
) : Writable {
    
    companion object {
        const val type = "portallistrequest"
        
        fun read(dis: DataInputStream): PortalListRequestMessage {
            val messageType = StringWritable.read(dis).str
            check(messageType == type) { "Invalid message type: $messageType" }
            
            // The id is a fixed eight-byte big-endian long.
            val requestId = dis.readLong()
            
            return PortalListRequestMessage(requestId)
        }
    }
    
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
    }
}
