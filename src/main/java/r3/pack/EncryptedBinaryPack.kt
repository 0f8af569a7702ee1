/*
 * Binary pack read through a decrypting source, where close releases that source and nothing else.
 */
package r3.pack

import r3.encryption.EncryptedSource

/**
 * A [BinaryPack] read through an [EncryptedSource].
 * Closing it closes the underlying encrypted source.
 */
class EncryptedBinaryPack(
    private val encryptedSource: EncryptedSource
) : BinaryPack(encryptedSource), AutoCloseable {
    override fun close() {
        encryptedSource.close()
    }
}
