/*
 * A file as Content: its path is its consistentPath with rootPath (a directory's consistentPath)
 * cut off the front, its extension comes from its name, and length and time are read live.
 */
package r3.content

import java.io.File

import r3.io.consistentPath
import r3.io.getExtension
import r3.source.FileSource
import r3.source.Source

class FileContent(val file: File, rootPath: String) : Content, Source by FileSource(file) {
    override val path: String = file.consistentPath().removePrefix(rootPath)
    override val ext: String
        get() = file.name.getExtension()
    override val lastModified: Long
        get() = file.lastModified()
}
