/*
 * Holds one recipient's sealed metadata record for a content blob, and serializes, decrypts and
 * checks it. The master password is wrapped with AES-GCM under a key agreed between the recipient
 * identity and the point `my`. The metadata is encrypted under a sub-key derived from that
 * password. Both ciphertexts bind the author and recipient keys as associated data. The author's
 * signature covers every field, and its hash names the record. Verification checks the signature
 * first, then compares the source's hash with contentKey, and optionally compares the decrypted
 * declared length with the source size.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.spec.ECPoint

import r3.content.ContentMeta
import r3.encryption.aesGcmDecrypt
import r3.encryption.constantTimeEquals
import r3.encryption.deriveSubPassword
import r3.hash.hash256
import r3.io.Writable
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.hash256
import r3.pke.ContentKey
import r3.pke.EncryptSource
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.pke.P521_COMPRESSED_POINT_BYTES
import r3.pke.Password256
import r3.pke.Peer
import r3.pke.PeerKey
import r3.pke.Signature
import r3.pke.buildMetaSignTranscript
import r3.pke.decodeCompressedPoint
import r3.pke.encodeCompressedPoint
import r3.pke.getName
import r3.pke.isValidCurvePoint
import r3.source.BlockWritable
import r3.source.Source

class EncryptedContentMetaData(
    val eMeta: ByteArray,
    val author: PeerKey,
    val recipient: IdentityKey,
    val my: ECPoint,
    val ePass: ByteArray,
    val contentKey: ContentKey,
    val sign: Signature,
) : Writable {
    /**
     * Derived from the signature bytes, so any change to a signed field or to the signature yields
     * a different key.
     */
    val key: EncryptedMetaKey = EncryptedMetaKey(hash256(sign.serialize()))

    fun toHeader(contentLength: Long = 0L) =
        EncryptedContentHeader(key, author, recipient, contentLength)

    fun decrypt(identity: Identity): Pair<ContentMeta, Password256> {
        // A non-recipient identity fails here with IllegalStateException before any key agreement
        // is attempted.
        check(identity.key == recipient) {
            "The recipient key doesn't match the supplied identity key"
        }
        val kek = identity.deriveSharedSecretKey(my)
        // This must match byte for byte the associated data built in ContentMeta.encrypt (author,
        // recipient, compressed point), or GCM authentication fails.
        val passAad = byteArrayOf(*author.arr, *recipient.arr, *encodeCompressedPoint(my))
        val masterPass = Password256(kek.aesGcmDecrypt(ePass, passAad))
        // Both sub-keys come from one master password under distinct labels, keeping the metadata
        // key separate from the stream key.
        val metaKey = deriveSubPassword(masterPass, "meta-aead-key").arr
        // Including contentKey ties the metadata to one ciphertext hash, so pairing it with
        // another contentKey makes decryption fail.
        val metaAad = byteArrayOf(*author.arr, *recipient.arr, *contentKey.arr)
        val metaArr = metaKey.aesGcmDecrypt(eMeta, metaAad)
        val contentPass = deriveSubPassword(masterPass, "content-stream-key")
        // The second element is the derived stream key, not the master password.
        return Pair(ContentMeta.read(metaArr.toDataInputStream()), contentPass)
    }

    fun verify(peer: Peer): Boolean {
        // The cheap checks run first, so a wrong peer or an off-curve point is rejected without
        // verifying the signature.
        if (peer.key != author) return false
        if (!isValidCurvePoint(my)) return false
        val transcript = buildMetaSignTranscript(author, recipient, my, ePass, contentKey, eMeta)
        return peer.verify(transcript, sign)
    }

    fun decryptStream(identity: Identity, contentSource: Source): InputStream {
        // Decrypts the whole metadata only to obtain the stream key and then discards the
        // metadata.
        val contentPass = decrypt(identity).second
        return EncryptSource(contentPass, contentSource).createInputStream()
    }

    fun verifyCiphertext(peer: Peer, contentSource: Source): Boolean {
        if (!verify(peer)) {
            log("verify failed: author signature invalid for ${author.getName()}")
            return false
        }
        return try {
            val hash = hash256(contentSource)
            // The comparison is constant-time, so timing does not reveal how many leading bytes of
            // the hash matched.
            val matches = contentKey.arr.constantTimeEquals(hash)
            if (!matches) {
                log("verify failed: ciphertext hash mismatch for ${key.getName()}")
            }
            matches
        } catch (t: Throwable) {
            log(
                "verify failed with exception for ${key.getName()}: " +
                    t.javaClass.simpleName + ": " + t.message
            )
            false
        }
    }

    fun verify(peer: Peer, contentSource: Source, identity: Identity): Boolean {
        // Re-check the author's metadata signature.
        if (!verify(peer)) {
            log("verify failed: author signature invalid for ${author.getName()}")
            return false
        }

        // Recompute the ciphertext hash and file length from the source.
        return try {
            val hash = hash256(contentSource)
            if (!contentKey.arr.constantTimeEquals(hash)) {
                log("verify failed: ciphertext hash mismatch for ${key.getName()}")
                return false
            }

            // Validate declared length from decrypted ContentMeta against the
            // provided content source size.
            val expectedLen = decrypt(identity).first.length
            val actualLen = contentSource.length

            log("verify content for ${key.getName()}: expected length=$expectedLen, file size=$actualLen")
            // For example, a declared length of 1000 against a 1024-byte source logs a mismatch
            // and returns false.
            return if (actualLen != expectedLen) {
                log("verify failed: file length mismatch! expected=$expectedLen, actual=$actualLen")
                false
            } else {
                log("verify succeeded for ${key.getName()}")
                true
            }
        } catch (t: Throwable) {
            log(
                "verify failed with exception for ${key.getName()}: " +
                    t.javaClass.simpleName + ": " + t.message
            )
            false
        }
    }

    /**
     * The field order must match read: author, recipient, the raw point with no length prefix,
     * blocked ePass, contentKey, signature, then blocked eMeta last.
     */
    override fun write(dos: DataOutputStream) {
        author.write(dos)
        recipient.write(dos)
        dos.write(encodeCompressedPoint(my))
        BlockWritable(ePass).write(dos)
        contentKey.write(dos)
        sign.write(dos)
        BlockWritable(eMeta).write(dos)
    }

    /**
     * Prints only the keys, leaving out the ciphertexts and the signature.
     */
    override fun toString(): String =
        "author: $author, recipient: $recipient, contentKey: $contentKey"

    companion object {
        fun read(dis: DataInputStream): EncryptedContentMetaData {
            val author = PeerKey.read(dis)
            val recipient = IdentityKey.read(dis)
            // The point has no length prefix, so exactly its compressed size is consumed before the
            // next field.
            val myBytes = ByteArray(P521_COMPRESSED_POINT_BYTES).also { dis.readFully(it) }
            val my = try {
                decodeCompressedPoint(myBytes)
            } catch (e: IllegalArgumentException) {
                // A malformed point is rethrown as IOException, matching how other malformed input
                // is reported.
                throw IOException("Invalid P-521 ephemeral point in EncryptedContentMetaData: ${e.message}", e)
            }
            val ePass = BlockWritable.read(dis, 256).arr
            val contentKey = ContentKey.read(dis)
            val sign = Signature.read(dis)
            val eMeta = BlockWritable.read(dis, 1024 * 1024).arr
            return EncryptedContentMetaData(eMeta, author, recipient, my, ePass, contentKey, sign)
        }
    }
}
