/*
 * Contract for what a TCPNode does with the blocks its reader thread receives: handle each block,
 * report how many inbound streams are open for a node, drop a node's state when it closes, and
 * release everything on close.
 */
package r3.net.tcp

interface BlockHandler {
    /** Called on the node's reader thread for every block with id -1 or higher. */
    fun handle(node: TCPNode, block: TCPBlock)

    /** Number of inbound streams of [node] begun and not yet finished. */
    fun activeStreamsCount(node: TCPNode): Int

    /** Releases everything held for [node]. */
    fun onNodeClosed(node: TCPNode)

    /** Releases everything held for every node. */
    fun close()
}
