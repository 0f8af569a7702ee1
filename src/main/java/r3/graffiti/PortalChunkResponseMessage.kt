/*
 * Answers a chunk request by echoing its request id with a one-byte status; write and read share
 * the same tag, id, status order.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class PortalChunkResponseMessage(
    val requestId: Long,
    val status: Byte = STATUS_OK
) : Writable {
    
    companion object {
        const val type = "portalchunkresponse"
        
        /**
         * Status codes travel as a single byte, and read passes through any byte value, not only
         * these three.
         */
        const val STATUS_OK: Byte = 0
        const val STATUS_NOT_FOUND: Byte = 1
        const val STATUS_ERROR: Byte = 2
        
        fun read(dis: DataInputStream): PortalChunkResponseMessage {
            val messageType = StringWritable.read(dis).str
            check(messageType == type) { "Invalid message type: $messageType" }
            
            val requestId = dis.readLong()
            val status = dis.readByte()
            
            return PortalChunkResponseMessage(requestId, status)
        }
    }
    
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
        // writeByte keeps only the low eight bits of the int.
        dos.writeByte(status.toInt())
    }
}
