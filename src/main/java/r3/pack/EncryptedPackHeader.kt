/*
 * The 104-byte plaintext header in front of an encrypted pack: "EPK2", a 32-byte salt, the PBKDF2
 * iteration count (long), and a random 32-byte content key wrapped by AES-256-GCM (12-byte nonce,
 * 32 bytes, 16-byte tag) under the key PBKDF2-SHA256 derives from the password and salt. The
 * content key, not the password, encrypts the payload, so the payload never depends on the
 * password directly. A wrong password fails the GCM tag and is reported as an IOException.
 */
package r3.pack

import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import r3.encryption.aesGcmDecrypt
import r3.encryption.aesGcmEncrypt
import r3.encryption.pbkdf2Sha256
import r3.pke.Password256
import r3.source.Source
import r3.util.srnd

class EncryptedPackHeader(val headerBytes: ByteArray, val contentKey: Password256) {
    companion object {
        const val HEADER_SIZE = 104
        private val MAGIC = "EPK2".toByteArray(Charsets.US_ASCII)
        private const val SALT_SIZE = 32
        // magic, salt and the iteration count come before the wrapped key
        private const val WRAP_START = 4 + SALT_SIZE + 8

        /**
         * A fresh header for password: new salt, new random content key.
         */
        fun create(password: String, iterations: Int): EncryptedPackHeader {
            val salt = srnd.getByteArray(SALT_SIZE)
            val contentKey = srnd.getByteArray(32)
            val wrapped = pbkdf2Sha256(password.toCharArray(), salt, iterations).aesGcmEncrypt(contentKey)
            val bytes = ByteBuffer.allocate(HEADER_SIZE).put(MAGIC).put(salt).putLong(iterations.toLong()).put(wrapped).array()
            return EncryptedPackHeader(bytes, Password256(contentKey))
        }

        /**
         * Reads the header at the start of source and unwraps its content key with password.
         */
        fun read(source: Source, password: String): EncryptedPackHeader {
            val bytes = ByteArray(HEADER_SIZE)
            DataInputStream(source.createInputStream()).use { it.readFully(bytes) }
            if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC)) throw IOException("Not an encrypted pack (no EPK2 header)")
            val salt = bytes.copyOfRange(4, 4 + SALT_SIZE)
            val iterations = ByteBuffer.wrap(bytes, 4 + SALT_SIZE, 8).long
            if (iterations !in 1..Int.MAX_VALUE) throw IOException("Bad iteration count in encrypted pack header: $iterations")
            val contentKey = try {
                pbkdf2Sha256(password.toCharArray(), salt, iterations.toInt()).aesGcmDecrypt(bytes.copyOfRange(WRAP_START, HEADER_SIZE))
            } catch (e: GeneralSecurityException) {
                throw IOException("Wrong password or damaged encrypted pack header", e)
            }
            return EncryptedPackHeader(bytes, Password256(contentKey))
        }

        /**
         * True when source is long enough for a header and starts with "EPK2".
         */
        fun isEncryptedPack(source: Source): Boolean =
            source.length >= HEADER_SIZE && source.createInputStream().use { it.readNBytes(4) }.contentEquals(MAGIC)
    }
}
