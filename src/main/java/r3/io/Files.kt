/*
 * File path helpers. consistentPath gives one spelling of a file's path on every platform:
 * absolute, normalised, with '/' separators, and a trailing '/' for a directory, so a directory's
 * path is a prefix of the paths of the files under it.
 */
package r3.io

import java.io.File

fun File.consistentPath(): String {
    val path = absoluteFile.normalize().path.replace(File.separatorChar, '/')
    return if (isDirectory && !path.endsWith("/")) "$path/" else path
}

fun consistentFile(file: File): File = File(file.consistentPath())

/**
 * The path of file relative to this directory, with '/' separators.
 */
fun File.makeRelativePath(file: File): String =
    file.absoluteFile.normalize().relativeTo(absoluteFile.normalize()).path.replace(File.separatorChar, '/')

/**
 * The text after the last '.' of the last path segment, or "" when that segment has none.
 */
fun String.getExtension(): String = substringAfterLast('/').substringAfterLast('.', "")
