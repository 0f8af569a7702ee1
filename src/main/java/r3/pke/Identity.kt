/*
 * Holds two P-521 secret scalars, one for Diffie-Hellman and one for ECDSA signing, and derives
 * their public points and an IdentityKey at construction. The secrets come from random scalars,
 * from a string stretched by pbkdf2Sha256 into a seed, from a seed expanded by HKDF, or from a
 * stream. Signing streams input through SHA512withECDSA, and deriveSharedSecretKey combines ECDH
 * with the derivation step. write and read share one layout: version byte 2, then the DH and
 * signing secrets as 66-byte unsigned values.
 *
 * Provides secp521r1 key arithmetic and encodings. Curve constants are read once, lazily, from the
 * platform's named-curve parameters. Points are checked and compressed to 67 bytes, public points
 * are computed from scalars in Jacobian coordinates, and the platform's ECDH produces fixed-length
 * secrets. Those secrets, points and hashes then feed HKDF key derivation, peer-key hashing and a
 * signing transcript. Every point is validated before it is encoded or wrapped as a key.
 */
package r3.pke

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement

import r3.encryption.hkdfSha256
import r3.encryption.pbkdf2Sha256
import r3.hash.hash256
import r3.io.Writable
import r3.util.srnd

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
            IDENTITY_PBKDF2_ITERATIONS,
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
            if (algo != P521_ALGO_ID) throw IOException("Unsupported Identity algorithm version: $algo")
            val dh = ByteArray(P521_COORDINATE_BYTES)
            val s = ByteArray(P521_COORDINATE_BYTES)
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
        dos.writeByte(P521_ALGO_ID.toInt())
        dos.write(dhSecret.toFixedUnsignedBytes(P521_COORDINATE_BYTES))
        dos.write(signSecret.toFixedUnsignedBytes(P521_COORDINATE_BYTES))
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

const val P521_ALGO_ID: Byte = 2
/**
 * A 521-bit field element needs ceil(521/8) = 66 bytes.
 */
const val P521_COORDINATE_BYTES = 66
const val P521_COMPRESSED_POINT_BYTES = 1 + P521_COORDINATE_BYTES
const val P521_SIGNATURE_BYTES = P521_COORDINATE_BYTES * 2
const val IDENTITY_PBKDF2_ITERATIONS = 210_000

/**
 * Every other curve constant here is derived from this spec, so the platform is asked for the
 * named curve only once.
 */
val p521Spec: ECParameterSpec by lazy {
    val parameters = AlgorithmParameters.getInstance("EC")
    parameters.init(ECGenParameterSpec("secp521r1"))
    parameters.getParameterSpec(ECParameterSpec::class.java)
}

val p521Prime: BigInteger by lazy {
    (p521Spec.curve.field as ECFieldFp).p
}

val p521A: BigInteger by lazy { p521Spec.curve.a }
val p521B: BigInteger by lazy { p521Spec.curve.b }
val p521Order: BigInteger by lazy { p521Spec.order }
val p521Generator: ECPoint by lazy { p521Spec.generator }

// Square-root exponent (p + 1) / 4, valid because p ≡ 3 (mod 4).
private val p521SqrtExp: BigInteger by lazy { p521Prime.add(BigInteger.ONE).shiftRight(2) }

/**
 * toByteArray can add a leading sign byte, so that byte is dropped and the value is left-padded
 * with zeros. For example, 255 gives [0x00, 0xFF], which becomes 65 zero bytes followed by 0xFF.
 * Zero stays a single byte and comes out all zeros.
 */
fun BigInteger.toFixedUnsignedBytes(size: Int = P521_COORDINATE_BYTES): ByteArray {
    require(signum() >= 0) { "BigInteger must be non-negative" }
    val raw = toByteArray()
    val bytes = if (raw.size > 1 && raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
    require(bytes.size <= size) { "BigInteger exceeds $size bytes: ${bytes.size}" }
    val out = ByteArray(size)
    System.arraycopy(bytes, 0, out, size - bytes.size, bytes.size)
    return out
}

fun isValidCurvePoint(point: ECPoint): Boolean {
    // Infinity has no affine coordinates, so it is rejected before they are read.
    if (point == ECPoint.POINT_INFINITY) return false
    val x = point.affineX
    val y = point.affineY
    val p = p521Prime
    if (x.signum() < 0 || x >= p || y.signum() < 0 || y >= p) return false

    val left = (y * y).mod(p)
    // (x² + a)·x + b is x³ + ax + b in Horner form, and it is reduced once in the comparison.
    val right = ((x * x).mod(p) + p521A) * x + p521B
    return left == right.mod(p)
}

fun validateCurvePoint(point: ECPoint) {
    require(isValidCurvePoint(point)) { "Point is not a valid point on secp521r1" }
}

fun encodeCompressedPoint(point: ECPoint): ByteArray {
    validateCurvePoint(point)
    val out = ByteArray(P521_COMPRESSED_POINT_BYTES)
    // The prefix byte records the parity of y, which is all that decoding needs to pick between
    // the two square roots.
    out[0] = if (point.affineY.testBit(0)) 0x03.toByte() else 0x02.toByte()
    System.arraycopy(point.affineX.toFixedUnsignedBytes(P521_COORDINATE_BYTES), 0, out, 1, P521_COORDINATE_BYTES)
    return out
}

fun decodeCompressedPoint(bytes: ByteArray): ECPoint {
    require(bytes.size == P521_COMPRESSED_POINT_BYTES) {
        "Compressed P-521 point must be $P521_COMPRESSED_POINT_BYTES bytes, got ${bytes.size}"
    }
    val prefix = bytes[0].toInt() and 0xFF
    require(prefix == 0x02 || prefix == 0x03) { "Invalid compressed point prefix: 0x${prefix.toString(16)}" }

    val p = p521Prime
    val x = BigInteger(1, bytes, 1, P521_COORDINATE_BYTES)
    require(x < p) { "Point X coordinate out of field range" }

    val yy = ((x * x).mod(p) + p521A) * x + p521B
    val y2 = yy.mod(p)
    // When y2 has no square root, this power returns a value whose square differs from y2, and the
    // check below rejects it.
    var y = y2.modPow(p521SqrtExp, p)
    require((y * y).mod(p) == y2) { "Point is not on secp521r1 curve" }

    val wantOdd = prefix == 0x03
    // p is odd, so p − y has the opposite parity to y. The other root is chosen when the parity
    // does not match the prefix.
    if (y.testBit(0) != wantOdd) {
        y = p.subtract(y)
    }
    return ECPoint(x, y)
}

fun randomCurveScalar(): BigInteger {
    // 80 random bytes are reduced mod n−1 and then one is added, giving a value in 1..n−1, the
    // range scalarMultiplyG requires.
    return BigInteger(1, srnd.getByteArray(80)).mod(p521Order.subtract(BigInteger.ONE)) + BigInteger.ONE
}

private val JACOBIAN_INFINITY = JacobianPoint(BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

// Jacobian point doubling for a curve with general coefficient a.
private fun jacobianDouble(pt: JacobianPoint): JacobianPoint {
    // A point with y = 0 doubles to infinity.
    if (pt.isInfinity || pt.y.signum() == 0) return JACOBIAN_INFINITY

    val p = p521Prime
    val y2 = (pt.y * pt.y).mod(p)
    // s = 4xy², m = 3x² + a·z⁴, x3 = m² − 2s, y3 = m(s − x3) − 8y⁴ and z3 = 2yz, all mod p.
    val s = ((pt.x * y2).shiftLeft(2)).mod(p)
    val z2 = (pt.z * pt.z).mod(p)
    val z4 = (z2 * z2).mod(p)
    val m = (pt.x * pt.x * BigInteger.valueOf(3L) + (p521A * z4)).mod(p)

    val x3 = (m * m - (s.shiftLeft(1))).mod(p)
    val y4 = (y2 * y2).mod(p)
    val y3 = (m * (s - x3) - y4.shiftLeft(3)).mod(p)
    val z3 = ((pt.y * pt.z).shiftLeft(1)).mod(p)
    return JacobianPoint(x3, y3, z3)
}

private fun jacobianAdd(p1: JacobianPoint, p2: JacobianPoint): JacobianPoint {
    if (p1.isInfinity) return p2
    if (p2.isInfinity) return p1

    val p = p521Prime
    // u1, u2 and s1, s2 bring both points' x and y to a common denominator so they can be compared
    // and subtracted.
    val z1z1 = (p1.z * p1.z).mod(p)
    val z2z2 = (p2.z * p2.z).mod(p)
    val u1 = (p1.x * z2z2).mod(p)
    val u2 = (p2.x * z1z1).mod(p)
    val s1 = (p1.y * p2.z).mod(p).multiply(z2z2).mod(p)
    val s2 = (p2.y * p1.z).mod(p).multiply(z1z1).mod(p)

    // Equal x means either the same point, which must be doubled because the add formula would
    // divide by zero, or opposite points, whose sum is infinity.
    if (u1 == u2) {
        return if (s1 == s2) jacobianDouble(p1) else JACOBIAN_INFINITY
    }

    val h = (u2 - u1).mod(p)
    val r = (s2 - s1).mod(p)
    val h2 = (h * h).mod(p)
    val h3 = (h * h2).mod(p)
    val u1h2 = (u1 * h2).mod(p)
    val x3 = (r * r - h3 - u1h2.shiftLeft(1)).mod(p)
    val y3 = (r * (u1h2 - x3) - s1 * h3).mod(p)
    val z3 = (h * p1.z).mod(p).multiply(p2.z).mod(p)
    return JacobianPoint(x3, y3, z3)
}

fun scalarMultiplyG(scalar: BigInteger): ECPoint {
    require(scalar >= BigInteger.ONE && scalar < p521Order) { "Scalar out of range" }
    val generator = p521Generator
    val base = JacobianPoint(generator.affineX, generator.affineY, BigInteger.ONE)
    var result = JACOBIAN_INFINITY
    var addend = base
    // This is right-to-left double-and-add: bit i adds G·2^i. The loop runs over all bits of the
    // order, whatever the scalar's length.
    for (i in 0 until p521Order.bitLength()) {
        if (scalar.testBit(i)) result = jacobianAdd(result, addend)
        addend = jacobianDouble(addend)
    }
    require(!result.isInfinity) { "Scalar multiplication resulted in point at infinity" }

    val p = p521Prime
    // With one inversion of z, the result is converted back to affine as x = X/z² and y = Y/z³.
    val zInv = result.z.modInverse(p)
    val zInv2 = (zInv * zInv).mod(p)
    val zInv3 = (zInv2 * zInv).mod(p)
    val x = (result.x * zInv2).mod(p)
    val y = (result.y * zInv3).mod(p)
    val point = ECPoint(x, y)
    validateCurvePoint(point)
    return point
}

fun toEcPrivateKey(scalar: BigInteger): ECPrivateKey {
    return KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(scalar, p521Spec)) as ECPrivateKey
}

fun toEcPublicKey(point: ECPoint): ECPublicKey {
    validateCurvePoint(point)
    return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, p521Spec)) as ECPublicKey
}

/**
 * The peer point is checked before use. Re-encoding the secret through BigInteger yields exactly
 * 66 bytes, or fails if the value is longer.
 */
fun ecdhSharedSecret(privateScalar: BigInteger, peerPoint: ECPoint): ByteArray {
    validateCurvePoint(peerPoint)
    val keyAgreement = KeyAgreement.getInstance("ECDH")
    keyAgreement.init(toEcPrivateKey(privateScalar))
    keyAgreement.doPhase(toEcPublicKey(peerPoint), true)
    val normalized = BigInteger(1, keyAgreement.generateSecret()).toFixedUnsignedBytes(P521_COORDINATE_BYTES)
    require(normalized.any { it != 0.toByte() }) { "ECDH produced all-zero shared secret" }
    return normalized
}

fun computePeerKeyBytes(dhPublic: ECPoint, signPublic: ECPoint): ByteArray {
    // The input is the label followed by both compressed points, so the digest depends on their
    // order.
    val output = ByteArrayOutputStream(158)
    output.write("graffiti-p521-peer-key".toByteArray(Charsets.UTF_8))
    output.write(encodeCompressedPoint(dhPublic))
    output.write(encodeCompressedPoint(signPublic))
    return output.toByteArray().hash256()
}

/**
 * Compares bytes as unsigned values, and only the sign of the result is meaningful. For example,
 * [0x01] against [0xFF] gives 1 − 255 = −254. When one array is a prefix of the other, the shorter
 * one sorts first.
 */
fun compareUnsignedBytes(a: ByteArray, b: ByteArray): Int {
    val len = minOf(a.size, b.size)
    for (i in 0 until len) {
        val av = a[i].toInt() and 0xFF
        val bv = b[i].toInt() and 0xFF
        if (av != bv) return av - bv
    }
    return a.size - b.size
}

fun deriveDhSharedKey(
    sharedSecretBytes: ByteArray,
    ephemeralPublic: ECPoint,
    staticPublic: ECPoint,
    info: String = "graffiti-p521-dh-kek"
): ByteArray {
    // The secret must be the 66-byte form that ecdhSharedSecret returns.
    require(sharedSecretBytes.size == P521_COORDINATE_BYTES) { "Invalid ECDH shared secret size: ${sharedSecretBytes.size}" }
    // The salt ties the key to both public points in a fixed order, ephemeral first. HKDF then
    // expands the secret into a 32-byte key.
    val salt = encodeCompressedPoint(ephemeralPublic) + encodeCompressedPoint(staticPublic)
    return hkdfSha256(
        sharedSecretBytes,
        salt,
        info.toByteArray(Charsets.UTF_8),
        32
    )
}

fun buildMetaSignTranscript(
    author: PeerKey,
    recipient: IdentityKey,
    my: ECPoint,
    ePass: ByteArray,
    contentKey: ContentKey,
    eMeta: ByteArray
): ByteArray {
    val baos = ByteArrayOutputStream()
    // Closing the DataOutputStream before reading baos ensures all writes have reached the buffer.
    DataOutputStream(baos).use { dos ->
        dos.write("graffiti-p521-emeta".toByteArray(Charsets.UTF_8))
        dos.write(author.arr)
        dos.write(recipient.arr)
        dos.write(encodeCompressedPoint(my))
        // writeInt puts a 4-byte big-endian length before each variable field, so different splits
        // of ePass and eMeta cannot yield the same bytes. author, recipient and contentKey are
        // written without a length.
        dos.writeInt(ePass.size)
        dos.write(ePass)
        dos.write(contentKey.arr)
        dos.writeInt(eMeta.size)
        dos.write(eMeta)
    }
    return baos.toByteArray()
}
