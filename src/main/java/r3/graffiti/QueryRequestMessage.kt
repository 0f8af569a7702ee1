/*
 * Asks a peer for the headers of the messages that arrived since a time of its own clock; written
 * as the type tag followed by an eight-byte long. QueryResponseMessage is its answer.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class QueryRequestMessage(
    val since: Long = 0L
) : Writable {

    companion object {
        const val type = "syncrequest"

        fun read(dis: DataInputStream): QueryRequestMessage {
            val messageType = StringWritable.read(dis).str
            check(messageType == type) { "Invalid message type: $messageType" }
            return QueryRequestMessage(dis.readLong())
        }
    }

    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(since)
    }
}
