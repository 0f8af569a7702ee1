/*
 * Exposes a directory tree as a Pack whose entries are its regular files.
 */
package r3.pack

import java.io.File
import r3.content.Content
import r3.content.FileContent
import r3.io.consistentPath

/**
 * A virtual [Pack] that represents a standard file system directory.
 * Scans the directory recursively and returns files as [Content] objects.
 */
class DirPack(val dir: File) : Pack {
    /**
     * Each call walks the whole tree eagerly into a list, so later changes are not seen, and a
     * missing directory gives an empty iterator; every entry receives the directory's
     * consistentPath.
     */
    override fun iterator(): Iterator<Content> {
        val files = mutableListOf<Content>()
        if (dir.exists()) {
            dir.walk()
                .filter { it.isFile }
                .forEach { file -> files.add(FileContent(file, dir.consistentPath())) }
        }
        return files.iterator()
    }
}
