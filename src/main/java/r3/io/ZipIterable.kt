/*
 * Iterates a zip archive's entries as Content. The ZipFile is opened once in the constructor, and
 * each iterator() call starts a fresh enumeration over it.
 */
package r3.io

import java.io.File
import java.util.zip.ZipFile

import r3.content.Content
import r3.content.ZipEntryContent

class ZipIterable(file: File) : Iterable<Content> {
    val zipFile = ZipFile(file)

    override fun iterator(): Iterator<Content> = object : Iterator<Content> {
        private val iter = zipFile.entries()
        override fun next(): Content = ZipEntryContent(zipFile, iter.nextElement())
        override fun hasNext(): Boolean = iter.hasMoreElements()
    }

}
