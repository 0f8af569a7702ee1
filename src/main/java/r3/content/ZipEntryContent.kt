/*
 * One zip archive entry as Content, read through the open ZipFile; a size the archive does not
 * record gives length -1.
 */
package r3.content

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import r3.io.getExtension

class ZipEntryContent(val zipFile: ZipFile, val entry: ZipEntry) : Content {
    override val path: String
        get() = entry.name
    override val ext: String
        get() = entry.name.getExtension()
    override val lastModified: Long
        get() = entry.time
    override val length: Long
        get() = entry.size

    override fun createInputStream(): InputStream = zipFile.getInputStream(entry)
}
