/*
 * Carries a request for one chunk of a path, starting at a byte offset and tagged with a request
 * id. It is serialized in a fixed field order that read mirrors, and read rejects any stream whose
 * leading type tag differs.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class PortalChunkRequestMessage(
    val requestId: Long,
    val path: String,
    val pos: Long,
    val maxLength: Int = 65536
) : Writable {
    
    companion object {
        const val type = "portalchunkrequest"
        
        /**
         * Fields must be read in exactly the order write emits them.
         */
        fun read(dis: DataInputStream): PortalChunkRequestMessage {
            val messageType = StringWritable.read(dis).str
            check(messageType == type) { "Invalid message type: $messageType" }
            
            val requestId = dis.readLong()
            val path = StringWritable.read(dis).str
            val pos = dis.readLong()
            val maxLength = dis.readInt()
            
            return PortalChunkRequestMessage(requestId, path, pos, maxLength)
        }
    }
    
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
        StringWritable(path).write(dos)
        dos.writeLong(pos)
        dos.writeInt(maxLength)
    }
}
