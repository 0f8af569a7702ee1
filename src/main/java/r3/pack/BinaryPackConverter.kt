/*
 * Rewrites legacy pack files into the BinaryPack layout. It streams a LegacyBinaryPack into a
 * temporary file, checks that the entry counts match, then moves the result over the original.
 * convertFile handles one file and returns whether it converted anything. convertDirectory takes a
 * folder's .pack files in name order, skips those already converted, and sends throttled
 * percentages to both the console and its callback. Exceptions from a conversion propagate, so one
 * failing file stops the directory run.
 */
package r3.pack

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import r3.source.FileSink
import r3.source.FileSource

/**
 * Utility to convert legacy binary pack files into the [BinaryPack] format.
 */
object BinaryPackConverter {

    /**
     * Checks if the file is already in the new binary pack format.
     */
    fun isNewFormat(file: File): Boolean {
        // The existence and length checks run before a source is opened, so a missing file or one
        // shorter than 4 bytes counts as not new and goes down the legacy path.
        return file.exists() && file.length() >= 4 && BinaryPack.isNewFormat(FileSource(file))
    }

    /**
     * Converts the given legacy binary pack [file] into the new format.
     * This creates a backup of the original file if [keepBackup] is true.
     */
    fun convertFile(
        file: File,
        keepBackup: Boolean = false,
        progress: (Int) -> Unit = {}
    ): Boolean {
        // Skip if already in the new format
        if (isNewFormat(file)) {
            return false
        }

        val oldPack = LegacyBinaryPack(FileSource(file))
        // The timestamp suffix keeps the temporary name distinct from leftovers of earlier runs,
        // and the file is placed in the same directory as the target it will replace.
        val tempFile = File(file.parentFile, "${file.name}.tmp_${System.currentTimeMillis()}")

        try {
            // Write to a temporary file using the BinaryPack writer
            BinaryPack.create(oldPack, FileSink(tempFile), progress = progress)
            
            // Sanity check: the entry counts must match before swapping files
            val newPack = BinaryPack(FileSource(tempFile))
            if (newPack.count() != oldPack.count()) {
                throw IOException("Verification failed: entry count mismatch (old: ${oldPack.count()}, new: ${newPack.count()})")
            }
            
            // With a backup, the original is first moved to its name plus .old, replacing any
            // older backup, and then the temp file takes its place; without a backup, the temp
            // file replaces the original directly.
            if (keepBackup) {
                val backupFile = File(file.parentFile, "${file.name}.old")
                Files.move(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            return true
        } catch (e: Exception) {
            // Any failure, including the count mismatch, deletes the partial temp file and
            // rethrows the same exception to the caller.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            throw e
        }
    }

    /**
     * Scans a directory and converts all `.pack` files to the new format.
     */
    fun convertDirectory(
        dir: File, 
        keepBackup: Boolean = false, 
        onProgress: (File, Int, Int, Int) -> Unit = { _, _, _, _ -> }
    ) {
        if (!dir.isDirectory) {
            throw IllegalArgumentException("Target path is not a directory: ${dir.absolutePath}")
        }

        // listFiles returns null when the directory cannot be read, which ends the run silently;
        // sorting by name gives a stable conversion order.
        val packFiles = dir.listFiles { f -> f.isFile && f.name.endsWith(".pack", ignoreCase = true) }
            ?.sortedBy { it.name }
            ?: return

        println("Found ${packFiles.size} pack files in ${dir.absolutePath}")
        
        for ((index, file) in packFiles.withIndex()) {
            if (isNewFormat(file)) {
                println("[${index + 1}/${packFiles.size}] Already new format: ${file.name}")
                onProgress(file, index + 1, packFiles.size, 100)
                continue
            }

            // Size is shown in whole megabytes by integer division, e.g. 5,500,000 bytes / 1024 /
            // 1024 = 5.
            println("[${index + 1}/${packFiles.size}] Converting: ${file.name} (${file.length() / 1024 / 1024} MB)...")
            // lastPercent throttles output: only multiples of 10 that differ from the last one
            // shown pass through, so 37 is dropped and a repeated 40 is reported once.
            var lastPercent = -1
            
            val success = convertFile(
                file, 
                keepBackup = keepBackup, 
                progress = { percent ->
                    if (percent != lastPercent && percent % 10 == 0) {
                        lastPercent = percent
                        onProgress(file, index + 1, packFiles.size, percent)
                        print("\r  Progress: $percent%")
                    }
                }
            )
            println()
            
            if (success) {
                println("  -> Successfully converted: ${file.name}")
            }
        }
    }
}
