/*
 * Reassembles multi-block streams arriving from TCP nodes and passes each finished payload to
 * contentHandler. Blocks are grouped per node by stream id. The first non-last block becomes the
 * header, later blocks append to an in-memory buffer, and the last block triggers delivery of
 * header and body. A last block with no open stream is delivered at once with a null body. Stale
 * or oversized streams are dropped and their ids remembered so their remaining blocks are ignored,
 * and every change in the open-stream count calls notifyTransferState.
 */
package r3.net.tcp

import r3.io.log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

class SimpleBlockHandler(
        private val maxConcurrentStreams: Int = 10,
        private val maxStreamSize: Int = 16 * 1024 * 1024,
        private val streamTimeoutMs: Long = 60_000,
        val contentHandler: (TCPNode, ByteArray, ByteArray?) -> Unit = { _, _, _ ->
            // Default no-op
        }
) : BlockHandler {

    // The header is the first block's data and does not count toward maxStreamSize; lastWrite
    // drives timeout pruning.
    private class MemoryStreamData(val header:ByteArray, val buffer: ByteArrayOutputStream = ByteArrayOutputStream(), var lastWrite: Long = System.currentTimeMillis())

    // The inner HashMaps are not thread-safe, so every access to one is wrapped in synchronized on
    // that map.
    private val nodeMaps = ConcurrentHashMap<TCPNode, HashMap<Long, MemoryStreamData>>()
    // Ids of streams dropped for timeout, size or the stream limit; their later blocks are discarded
    // until the last one arrives.
    private val deadStreams = ConcurrentHashMap<TCPNode, MutableSet<Long>>()
    private fun streamsFor(node: TCPNode): HashMap<Long, MemoryStreamData> = nodeMaps.computeIfAbsent(node) { HashMap() }
    private fun deadStreamsFor(node: TCPNode): MutableSet<Long> = deadStreams.computeIfAbsent(node) { ConcurrentHashMap.newKeySet() }

    override fun activeStreamsCount(node: TCPNode): Int {
        val map = nodeMaps[node] ?: return 0
        synchronized(map) { return map.size }
    }

    private fun pruneStaleStreams(node: TCPNode) {
        val map = nodeMaps[node] ?: return
        val dead = deadStreamsFor(node)
        val now = System.currentTimeMillis()
        var prunedAny = false
        synchronized(map) {
            val iter = map.iterator()
            while (iter.hasNext()) {
                val (id, sd) = iter.next()
                // With the default of 60 000 ms, a stream idle for 60 001 ms is removed.
                if ((now - sd.lastWrite) > streamTimeoutMs) {
                    iter.remove()
                    prunedAny = true
                    // Once more than 200 ids are held the set is wiped, so later blocks of an
                    // earlier dropped stream are then handled as a new stream.
                    if (dead.size > 200) dead.clear()
                    dead.add(id)
                    log("SimpleBlockHandler: pruning stale stream $id")
                }
            }
        }
        if (prunedAny) {
            node.notifyTransferState()
        }
    }

    override fun handle(node: TCPNode, block: TCPBlock) {
        try {
            // Pruning runs only when a block arrives, so a node that stops sending keeps its stale
            // streams.
            pruneStaleStreams(node)
            val dead = deadStreamsFor(node)
            if (dead.contains(block.id)) {
                // The last block of a dropped stream retires its id from the dead set.
                if (block.last) dead.remove(block.id)
                return
            }
            val map = streamsFor(node)
            val streamData = synchronized(map) { map.get(block.id) }
            if (streamData == null) {
                if (block.last) {
                    contentHandler(node, block.data, null)
                } else {
                    synchronized(map) {
                        // This marks the id dead and throws into the catch below, which logs and
                        // drops the block; unlike the size limit, the node stays open.
                        if (map.size >= maxConcurrentStreams) {
                            dead.add(block.id)
                            throw IOException("Too many concurrent streams (max ${maxConcurrentStreams})")
                        }
                        map[block.id] = MemoryStreamData(block.data)
                    }
                    node.notifyTransferState()
                }
            } else {
                // With the 16 MiB default (16 777 216), a 16 777 000-byte buffer plus a 300-byte
                // block gives 16 777 300 and fails.
                if (streamData.buffer.size() + block.data.size > maxStreamSize) {
                    dead.add(block.id)
                    synchronized(map) { map.remove(block.id) }
                    node.notifyTransferState()
                    val err = IOException("Stream size limit exceeded (${maxStreamSize} bytes)")
                    log("SimpleBlockHandler: $err")
                    node.close()
                    throw err
                }
                streamData.buffer.write(block.data)
                streamData.lastWrite = System.currentTimeMillis()
                if (block.last) {
                    synchronized(map) { map.remove(block.id) }
                    node.notifyTransferState()
                    // The entry is removed before delivery, so an exception from the handler
                    // leaves no open stream.
                    contentHandler(node, streamData.header, streamData.buffer.toByteArray())
                }
            }
        } catch (e: Exception) {
            // Every failure, including the rethrown size error and handler errors, is logged and
            // swallowed here.
            log("SimpleBlockHandler: $e")
            val map = nodeMaps[node]
            if (map != null) {
                val removed = synchronized(map) { map.remove(block.id) }
                if (removed != null) {
                    node.notifyTransferState()
                }
            }
        }
    }

    // Also used by close for every tracked node.
    override fun onNodeClosed(node: TCPNode) {
        deadStreams.remove(node)
        val map = nodeMaps.remove(node) ?: return
        synchronized(map) {
            map.clear()
        }
        node.notifyTransferState()
    }

    override fun close() {
        for (node in nodeMaps.keys.toList()) {
            onNodeClosed(node)
        }
    }
}
