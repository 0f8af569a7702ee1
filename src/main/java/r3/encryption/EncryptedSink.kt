/*
 * Wraps a sink so that every output stream it creates encrypts through the shared sequence,
 * starting at initialPos; close releases that sequence.
 */
package r3.encryption

import r3.math.EncryptedSequence
import r3.source.Sink
import java.io.OutputStream

class EncryptedSink(val seq: EncryptedSequence, val sink: Sink, val initialPos: Long = 0) : Sink, AutoCloseable
{
	override fun createOutputStream(): OutputStream = EncryptedContinuousOutputStream(seq, sink.createOutputStream(), initialPos, false)
	override fun close() = seq.close()
}
