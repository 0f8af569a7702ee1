/*
 * Wraps a fixed 132-byte P-521 ECDSA signature, with r in the first 66 bytes and s in the last 66.
 * It converts to and from DER and checks that each scalar lies above zero and below p521Order. It
 * serializes behind a version byte 2, which read requires.
 */
package r3.pke

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.math.BigInteger
import r3.hash.toUBase64
import r3.io.Writable

class Signature(val bytes: ByteArray): Writable {

	init {
		require(bytes.size == P521_SIGNATURE_BYTES) {
			"P-521 signature must be $P521_SIGNATURE_BYTES bytes, got ${bytes.size}"
		}
	}

	/**
	 * The magnitude-1 constructor reads the 66 bytes as unsigned, so a leading byte of 0x80 or
	 * more stays positive.
	 */
	val r get() = BigInteger(1, bytes, 0, P521_COORDINATE_BYTES)
	val s get() = BigInteger(1, bytes, P521_COORDINATE_BYTES, P521_COORDINATE_BYTES)

	/** Canonical ASN.1/DER encoding of this signature, or null if r or s is out of range. */
	@Throws(IOException::class)
	fun toDerOrNull(): ByteArray? {
		val r = r
		val s = s
		if (r <= BigInteger.ZERO || r >= p521Order || s <= BigInteger.ZERO || s >= p521Order) return null
		// toByteArray gives minimal two's-complement bytes and adds a leading zero when the top
		// bit is set, as a DER INTEGER requires, so 66 bytes may become 67.
		val rBytes = r.toByteArray()
		val sBytes = s.toByteArray()
		val sequenceLength = 2 + rBytes.size + 2 + sBytes.size
		return ByteArrayOutputStream(3 + sequenceLength).apply {
			write(0x30)
			// The length can exceed 127 (2+67+2+67 = 138), which needs the long form 0x81 followed
			// by one length byte.
			if (sequenceLength >= 128) write(0x81)
			write(sequenceLength)
			write(0x02); write(rBytes.size); write(rBytes)
			write(0x02); write(sBytes.size); write(sBytes)
		}.toByteArray()
	}

	@Throws(IOException::class)
	override public fun write(dos: DataOutputStream) {
		dos.writeByte(P521_ALGO_ID.toInt()) // Signature algorithm version
		dos.write(bytes)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false
		val that = other as Signature
		return bytes.contentEquals(that.bytes)
	}

	override fun hashCode(): Int {
		return bytes.contentHashCode()
	}

	override fun toString(): String {
		return toUBase64(bytes)
	}

	companion object {
		@Throws(IOException::class)
		fun fromDer(der: ByteArray): Signature {
			var pos = 0
			fun nextByte(): Int =
				if (pos >= der.size) throw IOException("Truncated DER ECDSA signature") else der[pos++].toInt() and 0xff
			fun readLength(): Int {
				val b = nextByte()
				if (b < 0x80) return b
				val numBytes = b and 0x7f
				if (numBytes !in 1..2) throw IOException("Invalid DER length encoding")
				var len = 0
				repeat(numBytes) { len = (len shl 8) or nextByte() }
				return len
			}
			fun readInt(): BigInteger {
				if (nextByte() != 0x02) throw IOException("Expected DER INTEGER")
				val len = readLength()
				if (len <= 0 || pos + len > der.size) throw IOException("Invalid DER INTEGER length")
				val bytes = der.copyOfRange(pos, pos + len)
				pos += len
				// This is a signed parse, so a DER integer with its high bit set is negative and
				// the range check rejects it.
				val value = BigInteger(bytes)
				if (value <= BigInteger.ZERO || value >= p521Order) throw IOException("ECDSA signature scalar out of range")
				return value
			}
			if (nextByte() != 0x30) throw IOException("Expected DER SEQUENCE")
			val sequenceLength = readLength()
			// The declared length must end exactly at the end of input, which rejects truncated or
			// padded data.
			if (pos + sequenceLength != der.size) throw IOException("DER SEQUENCE length mismatch")
			val r = readInt()
			val s = readInt()
			if (pos != der.size) throw IOException("Trailing bytes in DER ECDSA signature")
			// Rebuilds the fixed layout of the raw form, with r first and then s.
			return Signature(ByteArray(P521_SIGNATURE_BYTES).also { raw ->
				r.toFixedUnsignedBytes(P521_COORDINATE_BYTES).copyInto(raw, 0)
				s.toFixedUnsignedBytes(P521_COORDINATE_BYTES).copyInto(raw, P521_COORDINATE_BYTES)
			})
		}

		@Throws(IOException::class)
		public fun read(dis: DataInputStream): Signature {
			val algo = dis.readByte()
			// Rejects any version byte other than the one that write emits.
			if (algo != P521_ALGO_ID) throw IOException("Unsupported Signature algorithm version: $algo")
			val bytes = ByteArray(P521_SIGNATURE_BYTES)
			dis.readFully(bytes)
			return Signature(bytes)
		}
	}
}
