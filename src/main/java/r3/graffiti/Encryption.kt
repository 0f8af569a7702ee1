/*
 * Seals content metadata for one recipient and is the inverse of EncryptedContentMetaData.decrypt.
 * The metadata is encrypted under a sub-key of the master password. The point and key-encryption
 * key returned by recipient.createShared then wrap the master password itself. Finally the author
 * signs the point and both ciphertexts. The byte order of the associated data must stay in step
 * with decrypt.
 */
package r3.graffiti

import r3.content.ContentMeta
import r3.encryption.aesGcmEncrypt
import r3.encryption.deriveSubPassword
import r3.io.serialize
import r3.pke.ContentKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.pke.Password256
import r3.pke.Peer
import r3.pke.PeerKey
import r3.pke.encodeCompressedPoint

fun ContentMeta.encrypt(
    author: Identity,
    recipient: Peer,
    encryptedFileHash: ContentKey,
    masterPass: Password256
): EncryptedContentMetaData {
    val metaKey = deriveSubPassword(masterPass, "meta-aead-key").arr
    val metaAad = byteArrayOf(*author.key.arr, *recipient.key.arr, *encryptedFileHash.arr)
    val eMeta = metaKey.aesGcmEncrypt(serialize(), metaAad)
    val (my, kek) = recipient.createShared()
    val passAad = byteArrayOf(*author.key.arr, *recipient.key.arr, *encodeCompressedPoint(my))
    val ePass = kek.aesGcmEncrypt(masterPass.arr, passAad)
    val sign = author.signMeta(recipient, my, ePass, encryptedFileHash, eMeta)
    return EncryptedContentMetaData(
        eMeta,
        PeerKey(author.key.arr),
        IdentityKey(recipient.key.arr),
        my,
        ePass,
        encryptedFileHash,
        sign
    )
}
