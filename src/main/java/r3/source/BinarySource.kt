/*
 * A byte array as a Source.
 */
package r3.source

import java.io.ByteArrayInputStream
import java.io.InputStream

class BinarySource(val bytes: ByteArray) : Source {
    override val length: Long
        get() = bytes.size.toLong()

    override fun createInputStream(): InputStream = ByteArrayInputStream(bytes)
}
