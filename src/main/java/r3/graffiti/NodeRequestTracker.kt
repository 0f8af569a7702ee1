/*
 * Matches outgoing requests to their later replies by numeric id. request registers a future under
 * a fresh id, hands the id to send, then blocks until a reply handler calls complete with that id,
 * the timeout passes, or cancelForNode fails it because the node went away. All three paths share
 * one concurrent map, and every path removes the entry, so the map holds only requests still
 * waiting.
 */
package r3.graffiti

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import r3.net.tcp.TCPNode

class NodeRequestTracker {
    /**
     * Ids start at 1 and rise by one per request, so concurrent callers never share an id.
     */
    private val requestCounter = AtomicLong(1)
    /**
     * Maps each in-flight request id to the node it was sent to and the future its caller is
     * waiting on.
     */
    private val pendingRequests = ConcurrentHashMap<Long, Pair<TCPNode, CompletableFuture<Any>>>()

    /**
     * Sends a request via `send(requestId)`, waits for completion, and returns the value.
     * Returns `defaultValue` if the node is closed or the request fails or times out;
     * failures other than cancellation are passed to `onError`.
     */
    fun <T> request(node: TCPNode,
                    timeoutMs: Long,
                    defaultValue: T,
                    onError: ((Exception) -> Unit)? = null,
                    send: (Long) -> Unit) : T {
        // A closed node gets no id and no send, and the default comes back at once.
        if (node.isClosed) return defaultValue

        @Suppress("UNCHECKED_CAST")
        val reqId = requestCounter.getAndIncrement()
        val future = CompletableFuture<Any>()

        // Registered before send, so a reply that arrives while send is still running can already
        // find its future.
        pendingRequests[reqId] = node to future

        try {
            send(reqId)
            // Blocks for up to timeoutMs, and a timeout or an exception thrown by send lands in
            // the catch and yields defaultValue.
            return future.get(timeoutMs, TimeUnit.MILLISECONDS) as T
        }
        catch (ex: Exception) {
            // Cancellation de-escalated to returning the default 
            if (ex !is CancellationException && ex.cause !is CancellationException) {
                onError?.invoke(ex)
            }
            return defaultValue
        }
        finally {
            // Runs on every exit, so requests that timed out or failed do not stay in the map, and
            // the removal does nothing if complete or cancelForNode already took the entry.
            pendingRequests.remove(reqId)
        }
    }

    fun complete(requestId: Long, value: Any?) {
        // Unknown ids, including ones whose request already timed out, are ignored.
        val (_, future) = pendingRequests.remove(requestId) ?: return

        future.complete(value)
    }

    fun cancelForNode(node: TCPNode) {
        // Each pending future for this node fails with CancellationException, which request turns
        // into a quiet return of its default instead of an onError call.
        pendingRequests.entries.removeIf { 
            if (it.value.first == node) {
                it.value.second.completeExceptionally(CancellationException("Node disconnected"))
                true
            } else false
        }
    }
}
