/*
 * A ContentMeta sealed for a recipient opens only for that identity, verifies only for its author,
 * and its stream key decrypts the content that EncryptSource encrypted; and the rules that rests
 * on: a saved record reads back whole, and any changed byte or a wrong length fails.
 */
package r3.graffiti

import javax.crypto.AEADBadTagException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import r3.content.ContentMeta
import r3.encryption.deriveSubPassword
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.hash256
import r3.pke.ContentKey
import r3.pke.EncryptSource
import r3.pke.Identity
import r3.pke.Password256
import r3.source.BinarySource
import r3.util.srnd

/**
 * Each test seals one fixed message: the author seals it for the recipient, and its content key is
 * the hash of the ciphertext that the derived stream key produced.
 */
class EncryptedContentMetaDataTest {
	private val author = Identity()
	private val recipient = Identity()
	private val plain = "some message content".repeat(50).toByteArray()
	private val masterPass = Password256(srnd.getByteArray(32))
	private val cipher = EncryptSource(deriveSubPassword(masterPass, "content-stream-key"), BinarySource(plain))
		.createInputStream().use { it.readBytes() }
	private val meta = ContentMeta("a/b.txt", "txt", plain.size.toLong(), 1234L)
	private val sealed = meta.encrypt(author, recipient.asPeer(), ContentKey(hash256(cipher)), masterPass)

	@Test
	fun sealOpenVerifyDecrypt() {
		// decrypt gives a pair: the opened ContentMeta and the password that decrypts the content
		// stream.
		val (opened, contentPass) = sealed.decrypt(recipient)
		assertEquals(meta.toString(), opened.toString())
		// The record was sealed for the recipient, so the author's own identity cannot open it.
		assertThrows<IllegalStateException> { sealed.decrypt(author) }

		assertTrue(sealed.verify(author.asPeer()))
		// The signature is checked against the author's signing point, so any other peer's key
		// fails.
		assertFalse(sealed.verify(recipient.asPeer()))
		assertTrue(sealed.verifyCiphertext(author.asPeer(), BinarySource(cipher)))
		assertTrue(sealed.verify(author.asPeer(), BinarySource(cipher), recipient))
		assertFalse(plain.contentEquals(cipher))
		assertArrayEquals(plain, sealed.decryptStream(recipient, BinarySource(cipher)).use { it.readBytes() })
		assertArrayEquals(cipher, EncryptSource(contentPass, BinarySource(plain)).createInputStream().readBytes())
	}

	@Test
	fun savedRecordReadsBackWithTheSameKey() {
		// The record survives a round trip through serialize and read, keeping its key and
		// signature.
		val back = EncryptedContentMetaData.read(serialize(sealed).toDataInputStream())
		assertEquals(sealed.key, back.key)
		assertTrue(back.verify(author.asPeer()))
		assertEquals(meta.toString(), back.decrypt(recipient).first.toString())
	}

	@Test
	fun changedBytesOrLengthFail() {
		val bytes = serialize(sealed)
		bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte() // last byte of eMeta
		// Reading does not check the bytes. The damage only shows when the record is verified or
		// decrypted.
		val tampered = EncryptedContentMetaData.read(bytes.toDataInputStream())
		assertFalse(tampered.verify(author.asPeer()))
		assertThrows<AEADBadTagException> { tampered.decrypt(recipient) }

		// Changing one byte of the wrapped password breaks both the signature and the GCM tag.
		val ePass = sealed.ePass.copyOf().also { it[20] = (it[20] + 1).toByte() }
		val badPass = EncryptedContentMetaData(sealed.eMeta, sealed.author, sealed.recipient, sealed.my, ePass, sealed.contentKey, sealed.sign)
		assertFalse(badPass.verify(author.asPeer()))
		assertThrows<AEADBadTagException> { badPass.decrypt(recipient) }

		// A single changed ciphertext byte changes its hash, so it no longer matches the signed
		// content key.
		val changed = cipher.copyOf().also { it[0] = (it[0] + 1).toByte() }
		assertFalse(sealed.verifyCiphertext(author.asPeer(), BinarySource(changed)))
		// This record reuses the same content key and master password but declares plain.size + 1
		// bytes. The content key alone therefore does not pass the full check.
		val longer = ContentMeta("a/b.txt", "txt", plain.size + 1L, 1234L)
			.encrypt(author, recipient.asPeer(), sealed.contentKey, masterPass)
		assertFalse(longer.verify(author.asPeer(), BinarySource(cipher), recipient))
	}
}
