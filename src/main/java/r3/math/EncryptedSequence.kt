/*
 * A seekable keystream: AES-256 in counter mode, where the byte at position pos is byte pos % 16
 * of the AES encryption of the 16-byte big-endian block number pos / 16. XORing with it both
 * encrypts and decrypts, at any offset. close wipes the key; the sequence is unusable after.
 */
package r3.math

import java.math.BigInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import r3.pke.Password256

class EncryptedSequence private constructor(keyBytes: ByteArray) : AutoCloseable {
    private var keySpec: SecretKeySpec? = SecretKeySpec(keyBytes, "AES")
    private val ctr = Cipher.getInstance("AES/CTR/NoPadding")

    // The keystream block last used by get, so byte-by-byte reads encrypt once per 16 bytes.
    private var cachedBlock = -1L
    private val cachedStream = ByteArray(BLOCK)

    private fun counter(block: Long): IvParameterSpec =
        IvParameterSpec(BigInteger.valueOf(block).toByteArray().let { b ->
            ByteArray(BLOCK).also { b.copyInto(it, BLOCK - b.size) }
        })

    private fun start(pos: Long) {
        ctr.init(Cipher.ENCRYPT_MODE, checkNotNull(keySpec) { "EncryptedSequence is closed" }, counter(pos / BLOCK))
        val within = (pos % BLOCK).toInt()
        if (within > 0) {
            ctr.update(ByteArray(within))
        }
    }

    /**
     * The keystream byte at pos.
     */
    @Synchronized
    fun get(pos: Long): Byte {
        val block = pos / BLOCK
        if (block != cachedBlock) {
            start(block * BLOCK)
            ctr.update(ByteArray(BLOCK), 0, BLOCK, cachedStream, 0)
            cachedBlock = block
        }
        return cachedStream[(pos % BLOCK).toInt()]
    }

    /**
     * XORs b[off until off + len] in place with the keystream from position pos on.
     */
    @Synchronized
    fun xor(b: ByteArray, off: Int, len: Int, pos: Long) {
        if (len == 0) return
        start(pos)
        ctr.update(b, off, len, b, off)
    }

    @Synchronized
    override fun close() {
        // The cipher is re-keyed with zeros so it no longer holds the key schedule.
        keySpec = null
        ctr.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(32), "AES"), counter(0))
        cachedStream.fill(0)
        cachedBlock = -1L
    }

    companion object {
        private const val BLOCK = 16

        fun createSequence(pass: Password256): EncryptedSequence = EncryptedSequence(pass.arr)
    }
}
