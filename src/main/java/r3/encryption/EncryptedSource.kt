/*
 * Reads a source through the keystream: each stream decrypts (or encrypts) from position 0 of
 * the sequence. The sequence is shared by every stream and is released by close.
 */
package r3.encryption

import java.io.InputStream

import r3.math.EncryptedSequence
import r3.source.Source

class EncryptedSource(val seq: EncryptedSequence, val source: Source) : Source, AutoCloseable
{
	override val length: Long
		get() = source.length

	override fun createInputStream(): InputStream = EncryptedContinuousInputStream(seq, source.createInputStream(), false)

	override fun close() = seq.close()
}
