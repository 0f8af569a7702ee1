/*
 * In-memory Content: the bytes under a name (its path) and type (its extension), stamped with
 * the time it was made.
 */
package r3.content

import r3.source.BinarySource
import r3.source.Source

class BinaryContent(
    val bytes: ByteArray,
    val name: String,
    val type: String,
    override val lastModified: Long = System.currentTimeMillis()
) : Content, Source by BinarySource(bytes) {
    override val path: String
        get() = name
    override val ext: String
        get() = type
}
