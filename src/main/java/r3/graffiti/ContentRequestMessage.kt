/*
 * Serializes a request for encrypted content that names a list of keys plus optional per-key byte
 * offsets, and parses it back. write emits the type tag, the key list, then an int count followed
 * by key/long pairs. read checks the tag and consumes the fields in that same order, so the two
 * methods must change together.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.pke.EncryptedMetaKey
import r3.source.ListWritable
import r3.source.StringWritable

class ContentRequestMessage(val keys:List<EncryptedMetaKey>, val offsets:Map<EncryptedMetaKey, Long> = mapOf()):Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(keys).write(dos)
        // Both branches write a count, so the offsets section is always present on the wire, with
        // a count of 0 when the map is empty.
        if(offsets.isNotEmpty()) {
            dos.writeInt(offsets.size)
            offsets.forEach {
                it.key.write(dos)
                dos.writeLong(it.value)
            }
        }
        else
            dos.writeInt(0)
    }

    companion object {
        val type = "contentrequest"

        fun read(dis: DataInputStream): ContentRequestMessage {
            val messageType = StringWritable.read(dis).str
            if (messageType != type)
                error("Invalid message type: $messageType")

            val keys = ListWritable.read(dis) {
                EncryptedMetaKey.read(it)
            }.list
            // Offsets are an optional trailing field; a missing or truncated one leaves them empty or partial
            val offsets = mutableMapOf<EncryptedMetaKey, Long>()
            // The count is only read when four bytes remain; a request with two offsets takes 4 +
            // 2 × (key bytes + 8) bytes.
            if (dis.available() >= Int.SIZE_BYTES) {
                try {
                    val sz = dis.readInt()
                    for (i in 0 until sz) {
                        val eKey = EncryptedMetaKey.read(dis)
                        val o = dis.readLong()
                        offsets[eKey] = o
                    }
                } catch (_:Exception){
                }
            }
            return ContentRequestMessage(keys, offsets)
        }
    }
}
