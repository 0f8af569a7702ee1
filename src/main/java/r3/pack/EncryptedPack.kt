/*
 * Builds, extends and opens password-protected packs, each stored as a 104-byte plaintext header
 * followed by a BinaryPack payload encrypted with a sequence built from the header's content key.
 * Creation writes the header through a wrapping Sink and lets BinaryPack write the payload through
 * an encrypting stream. Append reads the header to recover the key and continues encryption at the
 * payload's current end. Open skips the header and hands BinaryPack a decrypting source. The
 * Int-progress overloads turn the byte-based callbacks into percentages.
 */
package r3.pack

import java.io.File
import java.io.IOException
import java.io.OutputStream
import r3.content.Content
import r3.encryption.EncryptedContinuousOutputStream
import r3.encryption.EncryptedSink
import r3.encryption.EncryptedSource
import r3.math.EncryptedSequence
import r3.source.FileSink
import r3.source.FileSource
import r3.source.Sink
import r3.source.Source

/**
 * Utility for creating and opening encrypted binary pack files.
 */
object EncryptedPack {

    /**
     * Returns true if the given [source] points to an encrypted pack file.
     */
    fun isEncryptedPack(source: Source): Boolean {
        return EncryptedPackHeader.isEncryptedPack(source)
    }

    /**
     * Creates a new encrypted binary pack at the given [sink] for the specified [content] and [password].
     *
     * @param content The content entries to pack.
     * @param password The password the header is created from.
     * @param sink The output sink to write the encrypted pack to.
     * @param bufferSize The buffer size for the pack creation copy loop (default is 512 KB).
     * @param iterations The iteration count passed to the header creation.
     * @param onProgress Callback invoked with (bytesWritten, totalBytes, phase).
     */
    fun createWithProgress(
        content: Iterable<Content>,
        password: String,
        sink: Sink,
        bufferSize: Int = 512 * 1024,
        iterations: Int = 210_000,
        onProgress: (Long, Long, String) -> Unit = { _, _, _ -> }
    ) {
        // The header is built from the password with the given iteration count; its contentKey
        // seeds the sequence, which use closes once BinaryPack has finished writing.
        val headerInfo = EncryptedPackHeader.create(password, iterations)
        EncryptedSequence.createSequence(headerInfo.contentKey).use { sequence ->
            // Custom target sink that writes the plaintext header bytes, then wraps the underlying
            // output stream of [sink] in an EncryptedContinuousOutputStream to encrypt the rest.
            val headerAndEncryptedSink = object : Sink {
                // Each call opens a fresh stream on sink and writes the header in plaintext first;
                // if that write fails, the stream is closed and any close error is ignored, so the
                // original exception is the one rethrown.
                override fun createOutputStream(): OutputStream {
                    sink.createOutputStream().let { underlying ->
                        try {
                            underlying.write(headerInfo.headerBytes)
                        } catch (e: Throwable) {
                            try {
                                underlying.close()
                            } catch (closeEx: Throwable) {
                            }
                            throw e
                        }
                        // Encryption starts at payload offset 0, since no payload bytes have been
                        // written yet.
                        return EncryptedContinuousOutputStream(sequence, underlying, 0L, false)
                    }
                }
            }

            BinaryPack.createWithProgress(content, headerAndEncryptedSink, bufferSize, onProgress)
        }
    }

    /**
     * Creates a new encrypted binary pack at the given [sink] for the specified [content] and [password].
     *
     * @param content The content entries to pack.
     * @param password The password the header is created from.
     * @param sink The output sink to write the encrypted pack to.
     * @param iterations The iteration count passed to the header creation.
     * @param progress Callback invoked with percentage progress (0 to 100).
     */
    fun create(
        content: Iterable<Content>,
        password: String,
        sink: Sink,
        iterations: Int = 210_000,
        progress: (Int) -> Unit = {}
    ) {
        // A Collection is used as is; any other iterable is copied once so that the entry count is
        // known for the fallback percentage.
        val list = if (content is Collection<*>) content as Collection<Content> else content.toList()
        val total = list.size.toDouble()
        var current = 0
        // When total bytes are known, progress is byte-based, e.g. 3,000 of 12,000 gives 25;
        // otherwise each callback counts as one step, so the third callback out of 4 entries gives
        // 75. Results are clamped to 0..100.
        createWithProgress(list, password, sink, onProgress = { bytesWritten, totalBytes, _ ->
            if (totalBytes > 0) {
                progress(((bytesWritten.toDouble() / totalBytes) * 100).toInt().coerceIn(0, 100))
            } else {
                current++
                if (total > 0) {
                    progress(((current / total) * 100).toInt().coerceIn(0, 100))
                }
            }
        }, iterations = iterations)
    }

    /**
     * Appends new entries to an existing encrypted binary pack file [targetFile].
     *
     * @param content The content entries to pack and append.
     * @param password The password used to read the header.
     * @param targetFile The existing target file to append contents to.
     * @param bufferSize The buffer size for the pack appending copy loop (default is 512 KB).
     * @param onProgress Callback invoked with (bytesWritten, totalBytes, phase).
     */
    fun appendWithProgress(
        content: Iterable<Content>,
        password: String,
        targetFile: File,
        bufferSize: Int = 512 * 1024,
        onProgress: (Long, Long, String) -> Unit = { _, _, _ -> }
    ) {
        if (!targetFile.exists()) {
            throw IOException("Target file does not exist: ${targetFile.path}")
        }

        // The header takes the first HEADER_SIZE bytes of the file
        val fileLength = targetFile.length()
        // This size check rejects files that cannot hold a full header before any password work is
        // done.
        if (fileLength < EncryptedPackHeader.HEADER_SIZE) {
            throw IOException("Target file is too small to contain an EPK2 header: ${targetFile.path}")
        }

        // Reading the header with the password recovers the content key used at creation, which
        // the appended bytes must be encrypted with.
        val headerInfo = EncryptedPackHeader.read(FileSource(targetFile), password)
        // Position inside the encrypted payload where appended bytes start
        val payloadOffset = fileLength - EncryptedPackHeader.HEADER_SIZE

        // payloadOffset is passed to the encrypting sink so it continues at the current end of the
        // payload; for example, a 1,104-byte file gives offset 1,000.
        EncryptedSequence.createSequence(headerInfo.contentKey).use { sequence ->
            val encryptedSink = EncryptedSink(sequence, FileSink(targetFile, true), payloadOffset)
            BinaryPack.appendWithProgress(content, encryptedSink, bufferSize, onProgress)
        }
    }

    /**
     * Appends new entries to an existing encrypted binary pack file [targetFile].
     *
     * @param content The content entries to pack and append.
     * @param password The password used to read the header.
     * @param targetFile The existing target file to append contents to.
     * @param progress Callback invoked with percentage progress (0 to 100).
     */
    fun append(
        content: Iterable<Content>,
        password: String,
        targetFile: File,
        progress: (Int) -> Unit = {}
    ) {
        // This uses the same conversion as create: byte-based percentages when a total is known,
        // otherwise one step per callback out of the entry count.
        val list = if (content is Collection<*>) content as Collection<Content> else content.toList()
        val total = list.size.toDouble()
        var current = 0
        appendWithProgress(list, password, targetFile, bufferSize = 512 * 1024, onProgress = { bytesWritten, totalBytes, _ ->
            if (totalBytes > 0) {
                progress(((bytesWritten.toDouble() / totalBytes) * 100).toInt().coerceIn(0, 100))
            } else {
                current++
                if (total > 0) {
                    progress(((current / total) * 100).toInt().coerceIn(0, 100))
                }
            }
        })
    }

    /**
     * Opens an existing encrypted binary pack located at the given [source].
     *
     * @param source The source of the encrypted pack file.
     * @param password The password used to read the header.
     * @return An [EncryptedBinaryPack] instance for random-access reading.
     */
    fun open(source: Source, password: String): EncryptedBinaryPack {
        // Read the encrypted pack header
        val headerInfo = EncryptedPackHeader.read(source, password)
        
        // Setup the sequence using the recovered content key
        val sequence = EncryptedSequence.createSequence(headerInfo.contentKey)

        // Wrap the underlying source in an OffsetSource that skips the header bytes,
        // presenting a pure encrypted binary pack payload to the underlying [BinaryPack].
        val payloadSource = OffsetSource(source, EncryptedPackHeader.HEADER_SIZE.toLong())

        // Setup decrypting source stream
        val encryptedSource = EncryptedSource(sequence, payloadSource)
        // If building the pack throws, the decrypting source is closed before rethrowing; on
        // success the returned pack owns the source and releases it in close.
        try {
            return EncryptedBinaryPack(encryptedSource)
        } catch (e: Throwable) {
            encryptedSource.close()
            throw e
        }
    }
}
