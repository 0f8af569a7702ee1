/*
 * Holds two P-521 secret scalars, one for Diffie-Hellman and one for ECDSA signing, and derives
 * their public points and an IdentityKey at construction. The secrets come from random scalars,
 * from a string stretched by pbkdf2Sha256 into a seed, from a seed expanded by HKDF, or from a
 * stream. Signing streams input through SHA512withECDSA, and deriveSharedSecretKey combines ECDH
 * with the derivation step. write and read share one layout: version byte 2, then the DH and
 * signing secrets as 66-byte unsigned values.
 */
package r3.pke

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECPoint

import r3.encryption.hkdfSha256
import r3.encryption.pbkdf2Sha256
import r3.io.Writable

class Identity(
    val dhSecret: BigInteger,
    val signSecret: BigInteger
) : Writable {
    init {
        // Zero or the group order is not a usable scalar, so every constructor path, including
        // read, is checked here.
        require(dhSecret >= BigInteger.ONE && dhSecret < p521Order) { "dhSecret out of P-521 scalar range" }
        require(signSecret >= BigInteger.ONE && signSecret < p521Order) { "signSecret out of P-521 scalar range" }
    }

    val dhPublic: ECPoint = scalarMultiplyG(dhSecret)
    val signPublic: ECPoint = scalarMultiplyG(signSecret)
    val key = IdentityKey(computePeerKeyBytes(dhPublic, signPublic))

    /**
     * The Java key object is built only on the first signature.
     */
    private val signPrivateKey: ECPrivateKey by lazy { toEcPrivateKey(signSecret) }

    constructor() : this(randomCurveScalar(), randomCurveScalar())
    /**
     * The string constructor is deterministic: the same string always yields the same seed and
     * therefore the same identity.
     */
    constructor(str: String) : this(
        pbkdf2Sha256(
            str.toCharArray(),
            "graffiti-p521-identity-seed".toByteArray(Charsets.UTF_8),
            210000,
            32
        )
    )

    constructor(seed: ByteArray) : this(
        deriveSecretFromSeed(seed, "dh-secret"),
        deriveSecretFromSeed(seed, "sign-secret")
    )

    companion object {
        // Maps the HKDF output into the scalar range [1, order - 1].
        private fun deriveSecretFromSeed(seed: ByteArray, domain: String): BigInteger {
            val expanded = hkdfSha256(
                seed,
                "graffiti-p521-id".toByteArray(Charsets.UTF_8),
                domain.toByteArray(Charsets.UTF_8),
                80
            )
            // Reducing mod (order - 1) and adding one maps into [1, order - 1]. For example, 0
            // becomes 1. The 80-byte input is much wider than the roughly 521-bit order.
            val bounded = BigInteger(1, expanded).mod(p521Order.subtract(BigInteger.ONE))
            return bounded + BigInteger.ONE
        }

        fun read(dis: DataInputStream): Identity {
            val algo = dis.readByte()
            if (algo != 2.toByte()) throw IOException("Unsupported Identity algorithm version: $algo")
            // 66 bytes is ceil(521 / 8).
            val dh = ByteArray(66)
            val s = ByteArray(66)
            dis.readFully(dh); dis.readFully(s)
            // Out-of-range bytes fail in init with IllegalArgumentException, not IOException.
            return Identity(BigInteger(1, dh), BigInteger(1, s))
        }
    }

    fun sign(istream: InputStream): Signature {
        val signer = java.security.Signature.getInstance("SHA512withECDSA")
        signer.initSign(signPrivateKey)
        val buf = ByteArray(8192)
        var read = istream.read(buf)
        // Reads until end of stream (-1). Zero-length reads add nothing.
        while (read >= 0) {
            if (read > 0) signer.update(buf, 0, read)
            read = istream.read(buf)
        }
        return Signature.fromDer(signer.sign())
    }

    fun sign(arr: ByteArray) = sign(ByteArrayInputStream(arr))

    /**
     * Signs a transcript binding the sender key, the recipient key, [my], [ePass], [contentKey] and [eMeta].
     */
    fun signMeta(to: Peer, my: ECPoint, ePass: ByteArray, contentKey: ContentKey, eMeta: ByteArray): Signature =
        sign(buildMetaSignTranscript(PeerKey(key.arr), IdentityKey(to.key.arr), my, ePass, contentKey, eMeta))

    fun asPeer(): Peer {
        return Peer(dhPublic, signPublic)
    }

    fun deriveSharedSecretKey(my: ECPoint): ByteArray {
        val sharedBytes = ecdhSharedSecret(dhSecret, my)
        return deriveDhSharedKey(sharedBytes, my, dhPublic)
    }

    override fun write(dos: DataOutputStream) {
        // The byte layout and the dh-then-sign order must match read.
        dos.writeByte(2)
        dos.write(toFixedUnsignedBytes(dhSecret, 66))
        dos.write(toFixedUnsignedBytes(signSecret, 66))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Identity

        // Only the public-derived key is compared.
        return key == other.key
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun toString(): String {
        return "Identity: $key"
    }
}
