/*
 * Answers a ChallengeMessage with the responder's peer identity, a signature over the handshake
 * transcript, and relay and bridge flags. The challenger calls isValidFor with its own nonce and
 * ephemeral key plus the responder's ephemeral key. That call rebuilds the transcript and checks
 * the signature against the included peer. The flags are inside the signed transcript, so a
 * message with altered flags fails verification.
 */
package r3.graffiti

import r3.io.Writable
import r3.pke.Peer
import r3.pke.Signature
import r3.pke.encodeCompressedPoint
import r3.source.StringWritable
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.spec.ECPoint

class ChallengeResponseMessage(
	val peer: Peer,
	val signature: Signature,
	val isRelay: Boolean = false,
	val isBridge: Boolean = false) : Writable
{
	fun isValidFor(ourNonce: ByteArray, ourEphemeralPub: ECPoint, peerEphemeralPub: ECPoint): Boolean
	{
		return try
		{
			// Names are from the signer's view: the challenger's own nonce and key fill the "peer"
			// slots, matching the order the responder signed.
			val transcript = buildHandshakeTranscript(
				peerNonce = ourNonce,
				peerEphemeralPub = ourEphemeralPub,
				signerEphemeralPub = peerEphemeralPub,
				isRelay = isRelay,
				isBridge = isBridge,
			)
			peer.verify(transcript, signature)
		}
		catch (_: Exception) { false }
	}

	override fun write(dos: DataOutputStream)
	{
		StringWritable(type).write(dos)
		peer.write(dos)
		signature.write(dos)
		dos.writeBoolean(isRelay)
		dos.writeBoolean(isBridge)
	}

	companion object
	{
		val type = "challenge_response"

		/**
		 * Build the exact transcript a peer must sign for challenge-response authentication.
		 * The responder signs buildHandshakeTranscript(challenger nonce, challenger ephemeral public,
		 * responder ephemeral public, isRelay, isBridge).
		 */
		fun buildHandshakeTranscript(peerNonce: ByteArray, peerEphemeralPub: ECPoint, signerEphemeralPub: ECPoint, isRelay: Boolean, isBridge: Boolean): ByteArray
		{
			return ByteArrayOutputStream().also { baos ->
				DataOutputStream(baos).use { dos ->
					dos.write("graffiti-p521-handshake".toByteArray(Charsets.UTF_8))
					// The nonce goes in with no length prefix, so both sides rely on the 32-byte
					// size that ChallengeMessage enforces.
					dos.write(peerNonce)
					dos.write(encodeCompressedPoint(peerEphemeralPub))
					dos.write(encodeCompressedPoint(signerEphemeralPub))
					dos.writeBoolean(isRelay)
					dos.writeBoolean(isBridge)
				}
			}.toByteArray()
		}

		fun read(dis: DataInputStream): ChallengeResponseMessage
		{
			val type = StringWritable.read(dis).str
			check(type == ChallengeResponseMessage.type) { "Invalid message type: $type" }

			val peer = Peer.read(dis)
			val signature = Signature.read(dis)
			// The flags follow the signature, the same order in which write emits them.
			val isRelay = dis.readBoolean()
			val isBridge = dis.readBoolean()

			return ChallengeResponseMessage(peer, signature, isRelay, isBridge)
		}
	}
}
