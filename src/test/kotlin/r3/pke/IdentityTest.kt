/*
 * Identities made from random, a passphrase and a seed are saved and read back; a signature
 * verifies through Peer only for its data and author, and survives a DER round trip; and the rules
 * that rests on: Peer.createShared agrees with Identity.deriveSharedSecretKey, a saved Peer reads
 * back as the same key, and malformed saved or DER bytes are refused.
 */
package r3.pke

import java.io.IOException
import java.math.BigInteger
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import r3.io.serialize
import r3.io.toDataInputStream

class IdentityTest {
	@Test
	fun makeSaveLoadSignVerify() {
		val fromPass = Identity("correct horse")
		assertEquals(fromPass, Identity("correct horse"))
		val seed = ByteArray(32) { it.toByte() }
		assertEquals(Identity(seed), Identity(seed))
		assertNotEquals(Identity(seed), fromPass)
		for (id in listOf(Identity(), fromPass, Identity(seed))) {
			val back = Identity.read(serialize(id).toDataInputStream())
			assertEquals(id.dhSecret, back.dhSecret)
			assertEquals(id.signSecret, back.signSecret)
			assertEquals(id.key, back.key)
		}

		val data = "hello".toByteArray()
		val sig = fromPass.sign(data)
		val peer = Peer.read(serialize(fromPass.asPeer()).toDataInputStream())
		assertEquals(PeerKey(fromPass.key.arr), peer.key)
		assertTrue(peer.verify(data, sig))
		assertFalse(peer.verify("hellp".toByteArray(), sig))
		assertFalse(Identity(seed).asPeer().verify(data, sig))

		assertEquals(sig, Signature.fromDer(sig.toDerOrNull()!!))
		assertEquals(sig, Signature.read(serialize(sig).toDataInputStream()))
	}

	@Test
	fun sharedKeyAgreesOnlyWithTheRecipient() {
		val id = Identity()
		val (my, key) = id.asPeer().createShared()
		assertArrayEquals(key, id.deriveSharedSecretKey(my))
		assertFalse(key.contentEquals(Identity().deriveSharedSecretKey(my)))
		assertFalse(key.contentEquals(id.asPeer().createShared().key))
	}

	@Test
	fun malformedBytesAreRefused() {
		val saved = serialize(Identity())
		saved[0] = 1
		assertThrows<IOException> { Identity.read(saved.toDataInputStream()) }
		val peer = serialize(Identity().asPeer())
		peer[1] = 7 // not a compressed point prefix
		assertThrows<IllegalArgumentException> { Peer.read(peer.toDataInputStream()) }

		val der = Identity().sign(byteArrayOf(1)).toDerOrNull()!!
		assertThrows<IOException> { Signature.fromDer(der + 0) }
		assertThrows<IOException> { Signature.fromDer(der.copyOf(der.size - 1)) }
		// s = 0 has no DER form and never verifies.
		val zeroS = Signature(ByteArray(66) { 1 } + ByteArray(66))
		assertNull(zeroS.toDerOrNull())
		assertFalse(Identity().asPeer().verify(byteArrayOf(1), zeroS))
		assertThrows<IllegalArgumentException> { Identity(BigInteger.ZERO, BigInteger.ONE) }
	}
}
