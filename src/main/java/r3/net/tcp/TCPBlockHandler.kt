/*
 * Reassembles multi-block transfers arriving from TCP nodes. A block whose id has no open stream
 * is either delivered straight to contentHandler, when it is the last block, or opens a new stream
 * backed by a TCPFileStream. Later blocks with that id are appended to the file until the last
 * block closes it and hands the first block's data (the header) plus the file to contentHandler.
 * Per-node state lives in nodeMaps, whose open streams are guarded by synchronizing on that node's
 * HashMap, and in deadStreams, whose ids have their remaining blocks discarded. Every handle call
 * first prunes streams idle longer than streamTimeoutMs, and onNodeClosed or close releases
 * everything held for a node.
 */
package r3.net.tcp

import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import r3.io.log
import r3.util.srnd

/**
 * maxConcurrentStreams limits open streams per node, not across all nodes. fileStreamFactory
 * receives the opening block's data and replaces the default temp file. onStreamProgress receives
 * the node, the block id, the header and the cumulative byte count.
 */
class TCPBlockHandler(
    private val tmpDir: File,
    private val maxConcurrentStreams: Int = 10,
    private val maxStreamSize: Long = 1024L * 1024L * 1024L, // default 1 GiB
    private val streamTimeoutMs: Long = 5 * 60 * 1000L, // default 5 minutes
    val fileStreamFactory: ((TCPNode, ByteArray) -> TCPFileStream)? = null, // optional factory hook
    @Volatile var onStreamProgress: ((TCPNode, Long, ByteArray, Long) -> Unit)? = null,
    val contentHandler: (TCPNode, ByteArray, File?) -> Unit
) : BlockHandler {

    /**
     * header is the opening block's data and is never written to the file. bytesWritten starts at
     * the file's existing length, so a factory-supplied file that already has content counts
     * toward maxStreamSize. lastWrite drives timeout pruning, and lastProgressReport drives the
     * 250 ms progress throttle.
     */
    private class StreamData(
        val header: ByteArray,
        val fileStream: TCPFileStream,
        var lastWrite: Long,
        var bytesWritten: Long = 0L,
        var lastProgressReport: Long = 0L
    )

    /**
     * The inner HashMaps are not thread-safe, so every read or change synchronizes on the map
     * itself.
     */
    private val nodeMaps = ConcurrentHashMap<TCPNode, HashMap<Long, StreamData>>()

    // Track dead streams per node — block IDs for streams that timed out, exceeded
    // size limits or were refused over the stream limit. Any remaining blocks from
    // these streams are silently dropped instead of creating a new temp file. Cleared when:
    // - The final block of a dead stream arrives
    // - The node is closed
    // - The set grows past 200 entries to prevent unbounded growth
    private val deadStreams = ConcurrentHashMap<TCPNode, MutableSet<Long>>()

    private fun streamsFor(node: TCPNode): HashMap<Long, StreamData> {
        /**
         * computeIfAbsent gives concurrent first callers for a node the same map.
         */
        return nodeMaps.computeIfAbsent(node) { HashMap() }
    }

    private fun deadStreamsFor(node: TCPNode): MutableSet<Long> {
        // A concurrent key set lets handle test and add ids without holding a lock.
        return deadStreams.computeIfAbsent(node) { ConcurrentHashMap.newKeySet() }
    }

    /** Get the number of active streams for a node. */
    override fun activeStreamsCount(node: TCPNode): Int {
        val map = nodeMaps[node] ?: return 0
        return synchronized(map) { map.size }
    }

    /** Create a temp file in the configured directory. */
    private fun createTempFile(): File {
        return try {
            File.createTempFile("r3tmp_", null, tmpDir)
        } catch (e: Exception) {
            // If temp file creation throws, a name is built from 32 random bytes rendered in base
            // 32 and resolved inside tmpDir; the file itself is not created here.
            val bytes = srnd.getByteArray(32)
            val unique = BigInteger(1, bytes).toString(32)
            tmpDir.resolve(unique)
        }
    }

    /**
     * Prune streams that haven't received data within the timeout duration.
     * Called before handling each block. Timed-out stream IDs are added to
     * the dead set so remaining blocks from their senders are silently dropped.
     */
    private fun pruneStaleStreams(node: TCPNode) {
        val map = nodeMaps[node] ?: return
        val dead = deadStreamsFor(node)
        val now = System.currentTimeMillis()
        val toRemove = ArrayList<Long>()
        val prunedStreams = ArrayList<StreamData>()

        // Ids are collected first and removed in a second loop, because removing entries while
        // iterating a HashMap throws ConcurrentModificationException.
        synchronized(map) {
            for ((id, sd) in map) {
                if (now - sd.lastWrite > streamTimeoutMs) {
                    toRemove.add(id)
                }
            }
            for (id in toRemove) {
                val sd = map.remove(id)
                if (sd != null) {
                    prunedStreams.add(sd)
                    // Cap the dead set to prevent unbounded growth
                    if (dead.size > 200) {
                        dead.clear()
                    }
                    dead.add(id)
                    log("TCPBlockHandler: pruning stale stream ${id}")
                }
            }
        }

        // Files are released outside the lock, so slow I/O does not block other threads that use
        // this node's map.
        for (sd in prunedStreams) {
            try {
                if (sd.fileStream.deleteOnClose) {
                    sd.fileStream.delete()
                } else {
                    sd.fileStream.close()
                }
            } catch (_: Exception) {
            }
        }

        // Notify transfer state change after removing stale streams
        if (prunedStreams.isNotEmpty()) {
            node.notifyTransferState()
        }
    }

    /**
     * The order matters: pruning first can mark an idle id dead, and the dead check then drops
     * this block before any lookup or temp file creation.
     */
    override fun handle(node: TCPNode, block: TCPBlock) {
        try {
            // Prune stale streams on each block arrival
            pruneStaleStreams(node)

            // Drop blocks from known-dead streams — don't even create a temp file
            val dead = deadStreamsFor(node)
            // Only the last block removes the id, so a later block that reuses the id starts a
            // fresh stream.
            if (dead.contains(block.id)) {
                if (block.last) {
                    // Final block for a dead stream — this stream is done, clean up the dead entry
                    dead.remove(block.id)
                }
                return
            }

            val map = streamsFor(node)
            val data = synchronized(map) { map[block.id] }

            if (data == null) {
                // A message that fits in one block never touches disk: its data is passed as the
                // header with a null file.
                if (block.last) {
                    contentHandler(node, block.data, null)
                } else {
                    // The size check and the insertion share one lock, so two threads cannot both
                    // pass the limit. With the default of 10, the 11th opening block marks its id
                    // dead and throws; the outer catch then finds no entry for that id and only logs.
                    synchronized(map) {
                        if (map.size >= maxConcurrentStreams) {
                            dead.add(block.id)
                            throw IOException("Too many concurrent streams (max $maxConcurrentStreams)")
                        }
                        val fs = fileStreamFactory?.invoke(node, block.data)
                            ?: TCPFileStream(createTempFile())
                        val initBytes = if (fs.file.exists()) fs.file.length() else 0L
                        map[block.id] = StreamData(block.data, fs, System.currentTimeMillis(), initBytes)
                    }
                    // Notify transfer state change: new stream started
                    node.notifyTransferState()
                }
            } else {
                data.fileStream.write(block.data)
                val now = System.currentTimeMillis()
                data.lastWrite = now
                // Example: with the 1 GiB default, a block that lifts the total to 1 GiB plus 1
                // byte marks the id dead, closes the node and throws.
                data.bytesWritten += block.data.size.toLong()
                // Enforce max stream size
                if (data.bytesWritten > maxStreamSize) {
                    // Mark this stream as dead so remaining blocks are dropped silently
                    dead.add(block.id)
                    // The throw sends control to the outer catch, which removes the entry and
                    // releases the file.
                    val err = IOException("Stream size limit exceeded (${maxStreamSize} bytes)")
                    log("TCPBlockHandler: $err")
                    // Close the node when stream exceeds size limit
                    node.close()
                    // Abort handling; the cleanup below removes the stream
                    throw err
                }
                // Throttle progress callbacks to once per 250ms, always reporting the final block
                if (now - data.lastProgressReport >= 250L || block.last) {
                    // Because lastProgressReport starts at 0, the first appended block always
                    // reports. Callback exceptions are swallowed so progress reporting cannot
                    // abort the transfer.
                    data.lastProgressReport = now
                    try { onStreamProgress?.invoke(node, block.id, data.header, data.bytesWritten) } catch (_: Exception) {}
                }

                if (block.last) {
                    // The entry is removed before delivery, so a slow contentHandler does not
                    // count toward activeStreamsCount and its stream cannot be pruned.
                    synchronized(map) { map.remove(block.id) }
                    // Notify transfer state change: stream ended
                    node.notifyTransferState()
                    try {
                        // The file is closed before the handler receives it, and deleteOnExit
                        // marks a temp file for removal at JVM exit if nothing else deletes it.
                        data.fileStream.close()
                        if (data.fileStream.deleteOnClose) try { data.fileStream.file.deleteOnExit() } catch (_: Exception) {}
                        contentHandler(node, data.header, data.fileStream.file)
                        if (data.fileStream.deleteOnClose) {
                            data.fileStream.delete()
                        }
                    } catch (e: Exception) {
                        // Handler failures are logged and not rethrown, so the outer cleanup does
                        // not run for this block.
                        log("TCPBlockHandler: error delivering final file to handler: $e")
                        try {
                            if (data.fileStream.deleteOnClose) {
                                data.fileStream.delete()
                            }
                        } catch (_: Exception) {
                        }
                    } finally {
                        try {
                            if (data.fileStream.deleteOnClose) {
                                data.fileStream.delete()
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches the stream cap, the size limit and write failures; the exception ends
            // handling of this block only.
            log("TCPBlockHandler: $e")

            // Clean up the stream that caused the exception — without this,
            // partial temp files leak
            try {
                val map = nodeMaps[node]
                // remove returns null when the id was never added or was already removed, and then
                // no notification or cleanup happens.
                val sd = map?.let { synchronized(it) { it.remove(block.id) } }
                if (sd != null) {
                    // Notify transfer state change: stream failed
                    node.notifyTransferState()
                    try { sd.fileStream.close() } catch (_: Exception) {}
                    try {
                        if (sd.fileStream.deleteOnClose) {
                            sd.fileStream.file.delete()
                        }
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }
    }

    override fun onNodeClosed(node: TCPNode) {
        // The node's map is removed from nodeMaps, so a later handle call for this node starts
        // from empty state.
        deadStreams.remove(node)
        val map = nodeMaps.remove(node) ?: return
        // The streams are copied and cleared under the lock, then their files are released outside
        // it.
        val list = synchronized(map) {
            val copy = map.values.toList()
            map.clear()
            copy
        }
        for (sd in list) {
            try {
                if (sd.fileStream.deleteOnClose) {
                    sd.fileStream.delete()
                } else {
                    sd.fileStream.close()
                }
            } catch (_: Exception) {
            }
        }
        // Notify transfer state change: node closed, streams removed
        node.notifyTransferState()
    }

    override fun close() {
        // The keys are snapshotted because onNodeClosed removes entries from nodeMaps during the
        // loop.
        for (node in nodeMaps.keys.toList()) {
            onNodeClosed(node)
        }
    }

}
