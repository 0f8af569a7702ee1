package r3.encryption

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import r3.pke.Password256
import r3.util.srnd

// --- Constants ---

private const val GCM_NONCE_SIZE = 12    // 96 bits for GCM
private const val GCM_TAG_BITS = 128     // 128-bit authentication tag

// --- HKDF-SHA256 (RFC 5869) ---

/**
 * HKDF-Extract: derive a pseudorandom key from input keying material.
 */
fun hkdfExtract(salt: ByteArray, ikm: ByteArray): ByteArray {
    val actualSalt = if (salt.isEmpty()) ByteArray(32) else salt
    return Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(actualSalt, "HmacSHA256"))
    }.doFinal(ikm)
}

/**
 * HKDF-Expand: expand a PRK into output keying material of desired length.
 */
fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
    require(length in 1..255 * 32) { "Invalid HKDF output length: $length" }
    val mac = Mac.getInstance("HmacSHA256")
    val prkSpec = SecretKeySpec(prk, "HmacSHA256")
    val result = ByteArray(length)
    var t = ByteArray(0)
    var offset = 0
    var counter = 1
    while (offset < length) {
        mac.init(prkSpec)
        mac.update(t)
        mac.update(info)
        mac.update(counter.toByte())
        t = mac.doFinal()
        val toCopy = minOf(t.size, length - offset)
        t.copyInto(result, offset, 0, toCopy)
        offset += toCopy
        counter++
    }
    return result
}

/**
 * Convenience: HKDF-SHA256 (extract + expand) in one call.
 */
fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
    return hkdfExpand(hkdfExtract(salt, ikm), info, length)
}

// --- PBKDF2-SHA256 ---

/**
 * PBKDF2 with HMAC-SHA256. Uses 210,000 iterations by default.
 */
fun pbkdf2Sha256(
    password: CharArray,
    salt: ByteArray,
    iterations: Int = 210_000,
    keyLengthBytes: Int = 32
): ByteArray {
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    val spec = PBEKeySpec(password, salt, iterations, keyLengthBytes * 8)
    try {
        return factory.generateSecret(spec).encoded
    } finally {
        spec.clearPassword()
    }
}

// --- AES-256-GCM (authenticated encryption) ---

/**
 * AES-256-GCM encrypt with random nonce.
 * Returns: [12-byte nonce][ciphertext + 16-byte tag]
 */
fun ByteArray.aesGcmEncrypt(plaintext: ByteArray, aad: ByteArray = ByteArray(0), nonce: ByteArray = srnd.getByteArray(GCM_NONCE_SIZE)): ByteArray {
    require(size == 32) { "AES-256-GCM key must be 32 bytes, got $size" }
    require(nonce.size == GCM_NONCE_SIZE) { "GCM nonce must be $GCM_NONCE_SIZE bytes, got ${nonce.size}" }

    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(this, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
    if (aad.isNotEmpty()) cipher.updateAAD(aad)

    val ct = cipher.doFinal(plaintext)
    val out = ByteArray(nonce.size + ct.size)
    nonce.copyInto(out, 0)
    ct.copyInto(out, nonce.size)
    return out
}

/**
 * AES-256-GCM decrypt. Input format: [12-byte nonce][ciphertext + 16-byte tag]
 * Throws [javax.crypto.AEADBadTagException] if authentication fails (wrong key or tampered data).
 */
fun ByteArray.aesGcmDecrypt(nonceAndCiphertext: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
    require(size == 32) { "AES-256-GCM key must be 32 bytes, got $size" }
    require(nonceAndCiphertext.size >= GCM_NONCE_SIZE + GCM_TAG_BITS / 8) {
        "GCM ciphertext too short: ${nonceAndCiphertext.size}"
    }

    val nonce = nonceAndCiphertext.copyOfRange(0, GCM_NONCE_SIZE)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(this, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
    if (aad.isNotEmpty()) cipher.updateAAD(aad)

    return cipher.doFinal(nonceAndCiphertext, GCM_NONCE_SIZE, nonceAndCiphertext.size - GCM_NONCE_SIZE)
}

// --- Sub-password derivation ---

/**
 * Derive a domain-specific sub-password from a master password using HKDF-SHA256,
 * with the domain as the HKDF info for domain separation.
 */
fun deriveSubPassword(master: Password256, domain: String): Password256 {
    val derived = hkdfSha256(
        ikm = master.arr,
        salt = "graffiti-v2-subkey".toByteArray(Charsets.UTF_8),
        info = domain.toByteArray(Charsets.UTF_8),
        length = 32
    )
    return Password256(derived)
}

// --- Constant-time comparison ---

/**
 * Constant-time byte array comparison to prevent timing side-channel attacks.
 * Uses [MessageDigest.isEqual].
 */
fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
    return MessageDigest.isEqual(a, b)
}

@JvmName("constantTimeEqualsTo") fun ByteArray.constantTimeEquals(b: ByteArray) = MessageDigest.isEqual(this, b)

/**
 * Constant-time string comparison.
 */
fun constantTimeEquals(a: String, b: String): Boolean {
    return MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
