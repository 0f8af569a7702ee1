/*
 * Carries the challenger's nonce and ephemeral P-521 public key. It is written as a type tag, a
 * nonce block and a compressed point with no length prefix. read parses the fields back in that
 * order and then goes through the constructor, so decoded messages get the same checks.
 */
package r3.graffiti

import r3.io.Writable
import r3.pke.P521_COMPRESSED_POINT_BYTES
import r3.pke.decodeCompressedPoint
import r3.pke.encodeCompressedPoint
import r3.pke.validateCurvePoint
import r3.source.BlockWritable
import r3.source.StringWritable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.spec.ECPoint

/**
 * Handshake challenge/response.
 * Challenge carries our nonce plus an ephemeral P-521 public key.
 */
class ChallengeMessage(val nonce: ByteArray, val ephemeralDhPublic: ECPoint) : Writable
{
	init
	{
		// The nonce is later written raw into the signed handshake transcript, so its fixed size
		// keeps both sides' transcripts aligned.
		require(nonce.size == 32) {
			"Challenge nonce must be 32 bytes, got ${nonce.size}"
		}
		validateCurvePoint(ephemeralDhPublic)
	}

	override fun write(dos: DataOutputStream)
	{
		StringWritable(type).write(dos)
		BlockWritable(nonce).write(dos)
		dos.write(encodeCompressedPoint(ephemeralDhPublic))
	}

	companion object
	{
		val type = "challenge"

		fun read(dis: DataInputStream): ChallengeMessage
		{
			val type = StringWritable.read(dis).str
			check(type == ChallengeMessage.type) { "Invalid message type: $type" }

			// Whatever length the block carries, the constructor below still rejects any nonce
			// that is not 32 bytes.
			val nonce = BlockWritable.read(dis, 64).arr

			val compressed = ByteArray(P521_COMPRESSED_POINT_BYTES)
			dis.readFully(compressed)
			val ephemeralDhPublic = try {
				decodeCompressedPoint(compressed)
			}
			catch (e: IllegalArgumentException)
			{
				// A bad point is reported as IOException, in line with other malformed-stream
				// failures.
				throw IOException("Invalid ephemeral P-521 point in ChallengeMessage: ${e.message}", e)
			}

			return ChallengeMessage(nonce, ephemeralDhPublic)
		}
	}
}
