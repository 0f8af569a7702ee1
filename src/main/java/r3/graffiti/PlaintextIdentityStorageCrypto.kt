/*
 * Identity transform that keeps identity bytes unchanged in both directions.
 */
package r3.graffiti

object PlaintextIdentityStorageCrypto : IdentityStorageCrypto {
    override fun encrypt(plain: ByteArray): ByteArray = plain
    override fun decrypt(stored: ByteArray): ByteArray = stored
}
