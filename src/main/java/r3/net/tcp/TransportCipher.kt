/*
 * Encrypts and decrypts block frames with AES-GCM under one 256-bit key, prefixing each ciphertext
 * with an 8-byte sequence number that also forms the nonce. The block id and last flag are bound
 * as associated data, so a frame only decrypts when the receiver passes the same values. The
 * receiving side keeps a sliding 1024-number window of seen sequence numbers, guarded by rxLock.
 * decrypt checks that window before authenticating and marks the number only after the tag
 * verifies. The send counter is atomic, so encrypt can run on several threads.
 */
package r3.net.tcp

import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Application-layer transport cipher with strict sequence-number anti-replay
 * for encrypted TCP pack block frames.
 */
class TransportCipher(key: ByteArray) {

    init {
        // Only a 32-byte key is accepted, so the cipher always runs as AES-256.
        require(key.size == 32) { "TransportCipher key must be 32 bytes, got ${key.size}" }
    }

    private val aesKey    = SecretKeySpec(key.copyOf(), "AES")
    private val txSeq     = AtomicLong(0L)
    private val rxLock    = Any()

    /**
     * -1 means no frame has been accepted yet; bitmap holds one bit per slot, seq modulo
     * WINDOW_SIZE.
     */
    private var maxSeq = -1L
    private val bitmap = LongArray(WINDOW_WORDS)

    /**
     * Encrypts [plaintext] for one block frame; output is the sequence number
     * followed by the GCM ciphertext and tag.
     */
    fun encrypt(blockId: Long, last: Boolean, plaintext: ByteArray): ByteArray {
        val seq = txSeq.getAndIncrement()
        // After Long.MAX_VALUE the counter wraps negative; refusing it keeps every nonce distinct
        // under this key.
        if (seq < 0L) throw IllegalStateException("Transport sequence number overflow")

        val nonce = buildNonce(seq)
        val aad   = buildAad(blockId, last)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(aad)
        val ct = cipher.doFinal(plaintext)

        val out = ByteArray(SEQ_BYTES + ct.size)
        ByteBuffer.wrap(out).putLong(0, seq)
        System.arraycopy(ct, 0, out, SEQ_BYTES, ct.size)
        return out
    }

    /**
     * Decrypts [payload], rejecting replayed or out-of-window sequence numbers.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(blockId: Long, last: Boolean, payload: ByteArray): ByteArray {
        if (payload.size < OVERHEAD_BYTES)
            throw IllegalArgumentException("Encrypted transport block too short: ${payload.size}")

        // The sequence number is read big-endian and is unauthenticated until doFinal verifies the
        // tag under the nonce built from it.
        val seq = ByteBuffer.wrap(payload, 0, SEQ_BYTES).getLong()

        synchronized(rxLock) {
            if (isReplayOrOutOfWindowLocked(seq)) {
                throw SecurityException(
                    "Rejected replayed or out-of-window transport block seq=$seq (max=$maxSeq)"
                )
            }
        }

        val nonce = buildNonce(seq)
        val aad   = buildAad(blockId, last)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(aad)
        val plaintext = cipher.doFinal(payload, SEQ_BYTES, payload.size - SEQ_BYTES)

        // Marking only after doFinal means a frame whose tag fails never moves the window; the
        // recheck catches two threads that both passed the first check with the same seq.
        synchronized(rxLock) {
            if (!markSeenLocked(seq)) {
                throw SecurityException("Rejected concurrent replay transport block seq=$seq")
            }
        }
        return plaintext
    }

    private fun isReplayOrOutOfWindowLocked(seq: Long): Boolean {
        if (seq < 0L) return true
        if (maxSeq < 0L) return false
        if (seq > maxSeq) return false
        val diff = maxSeq - seq
        // With maxSeq 2000, seq 976 gives diff 1024 and is rejected, while 977 gives 1023 and
        // falls through to its bit.
        if (diff >= WINDOW_SIZE) return true
        val slot    = (seq % WINDOW_SIZE).toInt()
        // Slot 977 maps to word 15 (977 ushr 6) and bit 17 (977 and 63).
        val wordIdx = slot ushr 6
        val bitMask = 1L shl (slot and 63)
        return (bitmap[wordIdx] and bitMask) != 0L
    }

    private fun markSeenLocked(seq: Long): Boolean {
        if (isReplayOrOutOfWindowLocked(seq)) return false
        if (maxSeq < 0L) {
            bitmap.fill(0L)
            maxSeq = seq
        } else if (seq > maxSeq) {
            val advance = seq - maxSeq
            // A jump of a full window or more leaves no earlier bit valid, so the whole bitmap is
            // cleared.
            if (advance >= WINDOW_SIZE) {
                bitmap.fill(0L)
            } else {
                // Clearing each slot from maxSeq+1 to seq drops stale bits from 1024 numbers
                // earlier; maxSeq 10 and seq 13 clear slots 11, 12 and 13.
                var s = maxSeq + 1
                while (s <= seq) {
                    val slot = (s % WINDOW_SIZE).toInt()
                    bitmap[slot ushr 6] = bitmap[slot ushr 6] and (1L shl (slot and 63)).inv()
                    s++
                }
            }
            maxSeq = seq
        }
        val slot = (seq % WINDOW_SIZE).toInt()
        bitmap[slot ushr 6] = bitmap[slot ushr 6] or (1L shl (slot and 63))
        return true
    }

    // ── Nonce / AAD ───────────────────────────────────────────────────────────

    private fun buildNonce(seq: Long): ByteArray {
        val nonce = ByteArray(12)
        // The 12-byte nonce is four zero bytes followed by seq big-endian.
        ByteBuffer.wrap(nonce).putLong(4, seq)
        return nonce
    }

    private fun buildAad(blockId: Long, last: Boolean): ByteArray {
        val aad = ByteArray(9)
        ByteBuffer.wrap(aad).putLong(0, blockId)
        aad[8] = if (last) 1 else 0
        return aad
    }

    companion object {
        private const val SEQ_BYTES      = 8
        private const val GCM_TAG_BITS   = 128

        /** Authenticated overhead: seq + GCM tag (AAD stays out of band). */
        const val OVERHEAD_BYTES = SEQ_BYTES + 16
        const val WINDOW_SIZE    = 1024L
        private const val WINDOW_WORDS  = (WINDOW_SIZE / 64).toInt()
    }
}
