/*
 * A Source is bytes of a known length that can be read from the start any number of times; a
 * Sink opens fresh output streams.
 */
package r3.source

import java.io.InputStream
import java.io.OutputStream

interface Source {
    val length: Long
    fun createInputStream(): InputStream
}

interface Sink {
    fun createOutputStream(): OutputStream
}
