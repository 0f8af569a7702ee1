/*
 * Serializes a request for peers by key: the "peerrequest" tag is written before the key list and
 * read back in the same order. read checks the tag first and throws through error on any other
 * value, so the list is parsed only for a matching message.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.pke.PeerKey
import r3.source.ListWritable
import r3.source.StringWritable

class PeerRequestMessage(val keys : List<PeerKey>) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(keys).write(dos)
    }

    companion object {
        val type = "peerrequest"
        fun read(dis: DataInputStream) : PeerRequestMessage {
            val messageType = StringWritable.read(dis).str
            if (messageType != type) {
                error("Invalid message type: $messageType")
            }

            // Each element is decoded with PeerKey's companion read, in the order the keys were
            // written.
            return PeerRequestMessage(ListWritable.read(dis, PeerKey.Companion::read).list)
        }
    }
}
