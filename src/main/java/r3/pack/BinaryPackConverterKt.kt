/*
 * Command-line entry point that converts every pack file in the directory given as the first
 * argument, or in a fixed default directory when none is given, without keeping backups.
 */
@file:JvmName("BinaryPackConverterKt")

package r3.pack

import java.io.File

/**
 * Main entrypoint for the binary pack converter.
 */
fun main(args: Array<String>) {
    val targetDirPath = if (args.isNotEmpty()) args[0] else "E:\\Downloads\\"
    val targetDir = File(targetDirPath)
    
    println("Starting conversion of pack files in: ${targetDir.absolutePath}")
    BinaryPackConverter.convertDirectory(targetDir)
    println("All conversions complete!")
}
