/*
 * Wraps a source so its streams start a fixed number of bytes in.
 */
package r3.pack

import java.io.InputStream
import r3.io.skipFullBytes
import r3.source.Source

class OffsetSource(
    private val delegate: Source,
    private val offset: Long
) : Source {
    init {
        require(offset >= 0L) { "Offset must be non-negative: $offset" }
    }

    /**
     * Clamped at zero, so an offset past the end reports an empty length.
     */
    override val length: Long
        get() = (delegate.length - offset).coerceAtLeast(0L)

    /**
     * Each call opens a new delegate stream and skips offset bytes. If skipping fails, that stream
     * is closed and the error rethrown.
     */
    override fun createInputStream(): InputStream {
        val stream = delegate.createInputStream()
        try {
            stream.skipFullBytes(offset)
            return stream
        } catch (t: Throwable) {
            // Close the delegate stream if skipping fails
            try {
                stream.close()
            } catch (e: Throwable) {
            }
            throw t
        }
    }
}
