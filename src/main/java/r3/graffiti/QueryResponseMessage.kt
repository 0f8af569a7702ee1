/*
 * Serializes a reply holding a server timestamp, written as the type tag followed by an eight-byte
 * long.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

import r3.io.Writable
import r3.source.StringWritable

class QueryResponseMessage(
    val serverTime: Long = 0L  // the server's timestamp
) : Writable {
    
    companion object {
        const val type = "syncresponse"
        
        fun read(dis: DataInputStream): QueryResponseMessage {
            val messageType = StringWritable.read(dis).str
            check(messageType == type) { "Invalid message type: $messageType" }
            // Without timestamp data, 0 is used
            val serverTime = try { dis.readLong() } catch (_: EOFException) { 0L }
            return QueryResponseMessage(serverTime)
        }
    }
    
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(serverTime)
    }
}
