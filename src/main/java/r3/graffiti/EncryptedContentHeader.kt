/*
 * Holds the header for encrypted content: the encrypted meta key, the authoring peer, the
 * recipient identity and the content length. These are written and read back in exactly that fixed
 * order with no type tag, so read and write must stay in step.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.pke.EncryptedMetaKey
import r3.pke.IdentityKey
import r3.pke.PeerKey

class EncryptedContentHeader(val key:EncryptedMetaKey, val author: PeerKey, val recipient: IdentityKey, val contentLength:Long = 0):Writable {
    override fun write(dos: DataOutputStream) {
        key.write(dos)
        author.write(dos)
        recipient.write(dos)
        dos.writeLong(contentLength)
    }

    companion object {
        fun read(dis: DataInputStream): EncryptedContentHeader {
            val key = EncryptedMetaKey.read(dis)
            val author = PeerKey.read(dis)
            val recipient = IdentityKey.read(dis)
            val contentLength = dis.readLong()
            return EncryptedContentHeader(key, author, recipient, contentLength)
        }
    }
}
