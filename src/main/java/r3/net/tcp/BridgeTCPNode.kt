/*
 * Tunnels a virtual TCPNode through an existing carrier TCPNode by wrapping every outgoing block
 * in a 45-byte routing header addressed to a 32-byte peer key. Incoming blocks arrive already
 * unwrapped through receiveUnwrappedBlock. Outgoing traffic goes send or sendPriority, then
 * optional txCipher encryption under txLock, then wrapToPeerBlock, then carrierNode. Incoming
 * traffic goes optional rxCipher decryption, then blockHandler. Handshake headers go out in
 * plaintext until sendHandshakeResponseAndEnableTx installs txCipher. The companion builds, parses
 * and rewrites the routing and close blocks, telling them apart by the negative ids -2 to -7.
 */
package r3.net.tcp

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer

import r3.io.log
import r3.util.srnd

/**
 * A virtual transport for relaying Block IO to a recipient peer via an intermediary peer.
 *
 * Routing header format in terms of carrierNode block IO: {
 *   var remoteKey: Key256 // 32 bytes
 *   var srcPort: Int      // 4 bytes
 *   var innerId: Long,    // 8 bytes
 *   var innerLast: Byte,  // 1 byte boolean
 * }
 * The actual payload data follows the routing header.
 */
class BridgeTCPNode @Throws(IOException::class) constructor(
    val carrierNode: TCPNode,
    val remotePeerKeyBytes: ByteArray,
    blockHandler: BlockHandler,
    virtualPort: Int
) : TCPNode(
    socket = null,
    blockHandler = blockHandler,
    remoteAddress = InetSocketAddress(carrierNode.remoteAddress.address, 0),
    remotePort = virtualPort
) {
    /**
     * Sends the header unencrypted even when txCipher is set, without taking txLock. The inner
     * block is marked last and wrapped as a normal (-2) routing block.
     */
    override fun sendPlaintext(header: ByteArray) {
        if (isClosed) return

        // Masking with 0x7FFFFFFFFFFFFFFF clears the sign bit, so the inner id is always zero or
        // positive and never equals the negative routing and close ids.
        val id = srnd.nextLong() and 0x7FFFFFFFFFFFFFFF
        lastWriteMs = System.currentTimeMillis()

        val message = TCPBlock(id, header, true)
        carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, message, priority = false))
    }

    override fun sendHandshakeResponseAndEnableTx(header: ByteArray, sendCipher: TransportCipher) {
        if (isClosed) return

        val id = srnd.nextLong() and 0x7FFFFFFFFFFFFFFF

        // Atomic for sending the reply plaintext and enabling transmit encryption
        synchronized(txLock) {
            // Re-checked inside the lock because the node may have closed while this thread waited
            // for txLock.
            if (isClosed) return

            lastWriteMs = System.currentTimeMillis()
            val message = TCPBlock(id, header, true)
            // The reply is handed to the carrier before txCipher is set, inside the same lock that
            // send uses to read txCipher. So no block encrypted with sendCipher can go out ahead
            // of this plaintext reply.
            carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, message, priority = false))

            // Activate transport encryption
            this.txCipher = sendCipher
        }
    }

    /**
     * txLock is held only while reading txCipher and encrypting; the carrier send happens outside
     * it. The id and last flag feed the cipher and also travel in clear in the routing header, so
     * the receiver can pass the same values to decrypt.
     */
    override fun send(block: TCPBlock) {
        if (isClosed) return

        // Encrypt the inner block under the tx lock
        val finalizedInner = synchronized(txLock) {
            // This return leaves send itself, not just the synchronized block, so a closed node
            // sends nothing.
            if (isClosed) return

            txCipher?.let { cipher ->
                TCPBlock(block.id, cipher.encrypt(block.id, block.last, block.data), block.last)
            } ?: block
        }

        lastWriteMs = System.currentTimeMillis()
        carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, finalizedInner, priority = false))
    }

    /**
     * Encrypts exactly as send does; only the carrier channel chosen afterwards differs.
     */
    override fun sendPriority(block: TCPBlock) {
        if (isClosed) return

        val finalizedInner = synchronized(txLock) {
            if (isClosed) return

            txCipher?.let { cipher ->
                TCPBlock(block.id, cipher.encrypt(block.id, block.last, block.data), block.last)
            } ?: block
        }

        lastWriteMs = System.currentTimeMillis()

        // The priority channel and the -3 id are used only once rxCipher is set. Before that, the
        // block goes out as a normal -2 routing block through the carrier's ordinary send.
        if (rxCipher != null) {
            // Once established, use carrier priority channel for the routing block.
            carrierNode.sendPriority(wrapToPeerBlock(remotePeerKeyBytes, finalizedInner, priority = true))
        } else {
            carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, finalizedInner, priority = false))
        }
    }

    /**
     * Leaves carrierNode open; a bridge only reports its own closing to blockHandler.
     */
    override fun forceClose() {
        // Bridge nodes have no socket of their own; only notify the handler
        blockHandler.onNodeClosed(this)
    }

    /**
     * Closes locally without sending a close block to the peer. Setting closeRequested makes
     * repeat calls, and any later close(), do nothing.
     */
    fun closeFromRemote() {
        if (closeRequested) return

        // Do not propagate close to the carrier
        closeRequested = true

        // onClose is taken and cleared before it runs, so it fires at most once. Its exceptions
        // are swallowed so that forceClose still runs.
        val cb = onClose; onClose = null
        try { cb?.invoke() } catch (_: Exception) { /* already closed */ }

        forceClose()
    }

    /**
     * Marks the bridge closed, asks the carrier to send a -4 close block on its priority channel
     * if the carrier is still open, then runs onClose and notifies the handler.
     */
    override fun close() {
        if (closeRequested) return

        closeRequested = true

        // Send a close message to the remote peer
        if (!carrierNode.isClosed) {
            try {
                carrierNode.sendPriority(createCloseToPeerBlock(remotePeerKeyBytes))
            } catch (_: Exception) { /* carrier already closed */ }
        }

        val cb = onClose; onClose = null
        try { cb?.invoke() } catch (_: Exception) { /* already closed */ }

        forceClose()
    }

    /**
     * A bridge counts as closed as soon as its carrier closes, even if close was never called, so
     * every send and receive path stops then too.
     */
    override val isClosed: Boolean
        get() = closeRequested || carrierNode.isClosed

    /**
     * Receive a block without reading carrier IO.
     */
    fun receiveUnwrappedBlock(innerBlock: TCPBlock) {
        if (isClosed) return

        // Updated before decryption, so a block that then fails to decrypt still counts as
        // activity.
        lastActivityMs = System.currentTimeMillis()

        // Decrypt the inner payload if transport encryption is active
        val decryptedInner = rxCipher?.let { cipher ->
            try {
                TCPBlock(innerBlock.id, cipher.decrypt(innerBlock.id, innerBlock.last, innerBlock.data), innerBlock.last)
            } catch (e: Throwable) {
                // A block that fails to decrypt is dropped and the whole bridge closes. That also
                // sends a close block to the peer while the carrier is open.
                log("BridgeTCPNode: Transport decryption failed for $this: ${e.message}")
                close()
                return
            }
        } ?: innerBlock

        blockHandler.handle(this, decryptedInner)
    }

    /**
     * remoteAddress holds the carrier's host with port 0, so the port shown here is the virtual
     * port.
     */
    override fun toString(): String {
        return "BridgeNode ${remoteAddress.address.hostAddress}:${remotePort}"
    }

    companion object {
        /**
         * Layout: key at bytes 0..31, source port at 32..35, inner id at 36..43, last flag at 44,
         * payload from 45.
         */
        const val ROUTE_HEADER_SIZE = 32 + 4 + 8 + 1 // 45 bytes
        /**
         * Close blocks carry only the key and a port, 36 bytes in all.
         */
        const val CLOSE_PAYLOAD_SIZE = 32 + 4 // targetKey + srcPort

        /** Wrap a block in a routing header */
        fun wrapToPeerBlock(targetPeerKeyBytes: ByteArray, inner: TCPBlock, priority: Boolean): TCPBlock {
            require(targetPeerKeyBytes.size == 32) {
                "PeerKey must be 32 bytes"
            }

            // Copy the message data into a new buffer with a routing header
            val body = ByteArray(ROUTE_HEADER_SIZE + inner.data.size)
            // Example: a 100-byte inner payload gives a 145-byte body. ByteBuffer's absolute
            // big-endian puts then fill the port and id without moving any position.
            System.arraycopy(targetPeerKeyBytes, 0, body, 0, 32)

            val buf = ByteBuffer.wrap(body)
            buf.putInt(32, 0) // Source port is left as 0
            buf.putLong(36, inner.id)

            body[44] = if (inner.last) 1 else 0

            // Copy the message payload after the header
            System.arraycopy(inner.data, 0, body, ROUTE_HEADER_SIZE, inner.data.size)

            // -3 marks a priority routing block and -2 a normal one. The outer block is always
            // marked last because it carries one whole inner block.
            val priorityId = if (priority) TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID else TCPBlock.BRIDGE_TO_PEER_ID

            return TCPBlock(priorityId, body, true)
        }

        /** Create a close message destined for a remote peer */
        fun createCloseToPeerBlock(targetPeerKeyBytes: ByteArray): TCPBlock {
            require(targetPeerKeyBytes.size == 32) {
                "PeerKey must be 32 bytes"
            }
            // The port field stays zero here; only createCloseFromPeerBlock and
            // rewriteForRecipient fill it.
            val body = ByteArray(CLOSE_PAYLOAD_SIZE)
            System.arraycopy(targetPeerKeyBytes, 0, body, 0, 32)
            return TCPBlock(TCPBlock.BRIDGE_TO_PEER_CLOSE_ID, body, true)
        }

        /** Create a close message originating from a peer (for send to recipient) */
        fun createCloseFromPeerBlock(sourcePeerKeyBytes: ByteArray, sourceVirtualPort: Int = 0): TCPBlock {
            require(sourcePeerKeyBytes.size == 32) {
                "PeerKey must be 32 bytes"
            }
            val body = ByteArray(CLOSE_PAYLOAD_SIZE)
            System.arraycopy(sourcePeerKeyBytes, 0, body, 0, 32)
            ByteBuffer.wrap(body).putInt(32, sourceVirtualPort)
            return TCPBlock(TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID, body, true)
        }

        /** Parse the remote peerKey data from a message destined for a remote peer */
        fun extractPeerKeyBytes(block: TCPBlock): ByteArray? {
            // Returns a copy of the first 32 bytes, so changing it leaves the block untouched;
            // data shorter than 32 bytes yields null.
            if (block.data.size < 32) return null
            return block.data.copyOfRange(0, 32)
        }

        /**
         * Extract the virtual port stored after the peer key.
         * Returns -1 if the block does not contain the field.
         */
        fun extractVirtualPort(block: TCPBlock): Int {
            // Reads the big-endian int at offset 32. A bare 32-byte key, or anything shorter than
            // 36 bytes, gives -1.
            if (block.data.size < 36) return -1
            return ByteBuffer.wrap(block.data, 32, 4).int
        }

        /**
         * Rewrite a block for forwarding to the peer recipient.
         * Replaces the destination key with the source key
         * and sets the source port, then maps the block ID
         * (-2 -> -5, -3 -> -6, -4 -> -7).
         */
        fun rewriteForRecipient(
            block: TCPBlock,
            sourcePeerKeyBytes: ByteArray,
            sourceVirtualPort: Int
        ): TCPBlock? {
            // Returns null for data under 32 bytes, a key that is not 32 bytes, or any id other
            // than -2, -3 or -4.
            if (block.data.size < 32 || sourcePeerKeyBytes.size != 32) return null
            // Map the incoming id to the id seen by the recipient
            val newId = when (block.id) {
                TCPBlock.BRIDGE_TO_PEER_ID -> TCPBlock.BRIDGE_FROM_PEER_ID
                TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID -> TCPBlock.BRIDGE_FROM_PEER_PRIORITY_ID
                TCPBlock.BRIDGE_TO_PEER_CLOSE_ID -> TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID
                else -> return null
            }

            // Reuse the payload, extending it if it has no port field
            val payload = if (block.data.size >= 36) {
                // Data of 36 bytes or more is edited in place, so the incoming block's own array
                // is overwritten with the source key and port.
                block.data
            } else {
                // copyOf(36) pads, for example, a 32-byte close block with four zero bytes to make
                // room for the port.
                block.data.copyOf(36)
            }

            // Rewrite the source key for routing to the recipient
            System.arraycopy(sourcePeerKeyBytes, 0, payload, 0, 32)
            // For routing blocks this fills the source port field that wrapToPeerBlock left as 0.
            ByteBuffer.wrap(payload, 32, 4).putInt(sourceVirtualPort)

            return TCPBlock(newId, payload, true)
        }

        /**
         * Reverses wrapToPeerBlock by reading the id at offset 36 and the flag at 44, then copying
         * the payload. Key and port are ignored, and any nonzero flag byte counts as last. Data
         * under 45 bytes yields null.
         */
        fun unwrapInnerBlock(block: TCPBlock): TCPBlock? {
            if (block.data.size < ROUTE_HEADER_SIZE) return null
            val buf = ByteBuffer.wrap(block.data)
            val innerId = buf.getLong(36)
            val innerLast = block.data[44] != 0.toByte()
            val innerData = block.data.copyOfRange(ROUTE_HEADER_SIZE, block.data.size)
            return TCPBlock(innerId, innerData, innerLast)
        }
    }
}
