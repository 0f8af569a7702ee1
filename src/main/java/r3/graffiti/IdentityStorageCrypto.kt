/*
 * Two-way transform between plain identity bytes and their stored form.
 */
package r3.graffiti

interface IdentityStorageCrypto {
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(stored: ByteArray): ByteArray
}
