/*
 * Holds the public half of an Identity: its DH and signing points, and the PeerKey hashed from
 * them. verify checks an Identity's SHA512withECDSA signature. createShared picks a fresh scalar
 * and returns its point with the key that the Identity derives again from that point alone
 * (Identity.deriveSharedSecretKey). write and read share one layout: version byte 2, then the DH
 * and signing points compressed to 67 bytes each.
 */
package r3.pke

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.spec.ECPoint

import r3.io.Writable

class Peer(val dhPublic: ECPoint, val signPublic: ECPoint) : Writable {
	val key = PeerKey(computePeerKeyBytes(dhPublic, signPublic))

	fun verify(data: ByteArray, signature: Signature): Boolean {
		// A signature with r or s out of range has no DER form and cannot be valid.
		val der = signature.toDerOrNull() ?: return false
		val verifier = java.security.Signature.getInstance("SHA512withECDSA")
		verifier.initVerify(toEcPublicKey(signPublic))
		verifier.update(data)
		return verifier.verify(der)
	}

	fun createShared(): SharedKey {
		val e = randomCurveScalar()
		val my = scalarMultiplyG(e)
		return SharedKey(my, deriveDhSharedKey(ecdhSharedSecret(e, dhPublic), my, dhPublic))
	}

	override fun write(dos: DataOutputStream) {
		dos.writeByte(P521_ALGO_ID.toInt())
		dos.write(encodeCompressedPoint(dhPublic))
		dos.write(encodeCompressedPoint(signPublic))
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		return key == (other as Peer).key
	}

	override fun hashCode(): Int = key.hashCode()

	override fun toString(): String = "Peer: $key"

	companion object {
		fun read(dis: DataInputStream): Peer {
			val algo = dis.readByte()
			if (algo != P521_ALGO_ID) throw IOException("Unsupported Peer algorithm version: $algo")
			val dh = ByteArray(P521_COMPRESSED_POINT_BYTES)
			val s = ByteArray(P521_COMPRESSED_POINT_BYTES)
			dis.readFully(dh); dis.readFully(s)
			return Peer(decodeCompressedPoint(dh), decodeCompressedPoint(s))
		}
	}
}
