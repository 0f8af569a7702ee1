/*
 * Frames encrypted content metadata as a "content" message: a type tag, the content length, the
 * metadata, then a long offset. read rejects any other tag and reads the fields in that same
 * order, which differs from the constructor's parameter order.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class EncryptedContentMessage(val eMeta:EncryptedContentMetaData, val contentLength:Long = 0, val offset:Long = 0):Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(contentLength)
        eMeta.write(dos)
        dos.writeLong(offset)
    }

    companion object {
        val type = "content"
        fun read(dis: DataInputStream): EncryptedContentMessage {
            val messageType = StringWritable.read(dis).str
            if (messageType != type)
                error("Invalid message type: $messageType")
            val contentLength = dis.readLong()
            val eMeta = EncryptedContentMetaData.read(dis)
            // The offset is an optional trailing field and defaults to 0
            val offset = if(dis.available() >= Long.SIZE_BYTES){
                // If fewer than eight bytes remain, or the read fails, the offset is 0, so a
                // message that ends after the metadata still parses.
                try {
                    dis.readLong()
                } catch (_:Exception){
                    0L
                }
            } else {
                0L
            }
            return EncryptedContentMessage(eMeta, contentLength, offset)
        }
    }
}
