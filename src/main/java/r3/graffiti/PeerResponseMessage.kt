/*
 * Carries a list of peers back to the requester: write emits the "peerresponse" tag and then the
 * peer list, and read expects exactly that order. A stream whose tag differs makes read throw
 * IllegalStateException before any peer is decoded.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.pke.Peer
import r3.source.ListWritable
import r3.source.StringWritable

/*
 * The response to the PeerRequestMessage
 */
class PeerResponseMessage(val peers : List<Peer>) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(peers).write(dos)
    }

    companion object {
        val type = "peerresponse"
        fun read(dis: DataInputStream) : PeerResponseMessage {
            val messageType = StringWritable.read(dis).str
            if (messageType != type) {
                error("Invalid message type: $messageType")
            }

            // Peers are rebuilt one by one with Peer's companion read, so the list keeps the
            // sender's order.
            return PeerResponseMessage(ListWritable.read(dis, Peer.Companion::read).list)
        }
    }
}
