/*
 * Reads a source XORed with the keystream of a password (EncryptedSequence), byte for byte at the
 * same position, so it encrypts plain content and decrypts encrypted content alike.
 */
package r3.pke

import java.io.InputStream

import r3.encryption.EncryptedContinuousInputStream
import r3.source.Source

class EncryptSource(val pass: Password256, val source: Source) : Source {
	override val length get() = source.length

	override fun createInputStream(): InputStream = EncryptedContinuousInputStream(pass, source.createInputStream())
}
