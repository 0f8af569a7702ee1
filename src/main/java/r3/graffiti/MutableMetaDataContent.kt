/*
 * Wraps a Content so that its path, extension and timestamp can be changed while the data itself
 * still comes from the wrapped object.
 */
package r3.graffiti

import java.io.InputStream
import r3.content.Content

/**
 * The three vars start as copies of inner's values, and later assignments change only this
 * wrapper, while mimeType, length and the stream are always read live from inner.
 */
class MutableMetaDataContent (private val inner : Content, override var path: String = inner.path, override var ext : String = inner.ext, override var lastModified : Long = inner.lastModified) : Content
{
    override val mimeType: String?
        get() = inner.mimeType

    override fun createInputStream(): InputStream = inner.createInputStream()

    override val length: Long
        get() = inner.length
}
