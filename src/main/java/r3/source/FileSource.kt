/*
 * A file as a Source (its current length, a new stream per read) and as a Sink (truncating it,
 * or adding at its end when append is set).
 */
package r3.source

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class FileSource(val file: File) : Source {
    override val length: Long
        get() = file.length()

    override fun createInputStream(): InputStream = BufferedInputStream(FileInputStream(file))
}

class FileSink(val file: File, val append: Boolean = false) : Sink {
    override fun createOutputStream(): OutputStream = FileOutputStream(file, append)
}
