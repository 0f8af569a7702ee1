/*
 * Serializes a request for metadata by encrypted key: write emits the "metarequest" type tag and
 * then the key list, and read consumes them in that same order. The tag check in read makes a
 * stream that carries another message type fail before any of it is parsed as a key list.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.pke.EncryptedMetaKey
import r3.source.ListWritable
import r3.source.StringWritable

class MetaRequestMessage (val keys : List<EncryptedMetaKey>) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(keys).write(dos)
    }

    companion object {
        const val type = "metarequest"

        fun read(dis: DataInputStream) : MetaRequestMessage {
            val messageType = StringWritable.read(dis).str
            // A mismatched tag throws IllegalStateException through error, and nothing after the
            // tag is read.
            if (messageType != type) {
                error("Invalid message type: $messageType")
            }
            return MetaRequestMessage(ListWritable.read(dis, EncryptedMetaKey.Companion::read).list)
        }
    }
}
