/*
 * Lets peers reach each other through a bridge peer that relays wrapped blocks over its direct TCP
 * connections. A peer behind a bridge is addressed by the bridge's host plus a negative virtual
 * port, and bridgeDirectory maps that pair to the carrier connection and the peer key behind it.
 * Each live bridged session is one BridgeTCPNode in bridgeNodes, keyed by carrier and remote key.
 * It is created on a local connect or on the first forwarded block that arrives, and it is removed
 * by its own close hook. When this process acts as the bridge, handleBridgeRawBlock forwards
 * blocks between direct peers and records each pairing in activeBridgePairs, so the surviving side
 * can be sent a close when a peer drops or bridging is turned off.
 */
package r3.graffiti

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import r3.io.closeAll
import r3.io.debug
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.net.discover.PeerAddressInfo
import r3.net.tcp.BridgeTCPNode
import r3.net.tcp.TCPBlock
import r3.net.tcp.TCPNode
import r3.pke.PeerKey
import r3.pke.ServerKey
import r3.pke.getName

internal class BridgeManager(
    private val p2p: GraffitiP2P,
    private val requestTracker: NodeRequestTracker,
) {

    /**
     * Starts at -1 and is only decremented, so assigned virtual ports run -1, -2, -3 and so on.
     * They are always negative, which keeps them apart from real ports in the `< 0` checks.
     */
    private val nextBridgeVirtualPort = AtomicInteger(-1)
    /**
     * Nothing in this class removes entries, so a peer keeps the same virtual port for the
     * manager's lifetime.
     */
    private val peerToBridgeVirtualPort = ConcurrentHashMap<PeerKey, Int>()
    /**
     * Entries whose carrier closes are removed in onDirectNodeClosed.
     */
    private val bridgeDirectory = ConcurrentHashMap<Pair<String, Int>, Pair<TCPNode, PeerKey>>()
    /**
     * A closed node can linger here until getOrCreateBridgeNode replaces it or its onClose hook
     * removes it.
     */
    private val bridgeNodes = ConcurrentHashMap<Pair<TCPNode, PeerKey>, BridgeTCPNode>()
    /**
     * True when the session began from forwarded traffic arriving here; false when
     * connectBridgedPeer started it.
     */
    private val bridgeNodeInboundMap = ConcurrentHashMap<BridgeTCPNode, Boolean>()
    /**
     * Kept symmetric: when A and B are paired, each key sits in the other's set.
     */
    private val activeBridgePairs = ConcurrentHashMap<PeerKey, MutableSet<PeerKey>>()

    /**
     * computeIfAbsent makes assignment atomic: the first peer gets -1, the second -2, and a repeat
     * call for the first peer returns -1 again.
     */
    fun getOrAssignVirtualPort(peerKey: PeerKey): Int =
        peerToBridgeVirtualPort.computeIfAbsent(peerKey) { nextBridgeVirtualPort.getAndDecrement() }

    fun virtualNodes(): List<BridgeTCPNode> = bridgeNodes.values.toList()

    fun isInbound(vNode: BridgeTCPNode): Boolean = bridgeNodeInboundMap[vNode] == true

    /**
     * Returns true when at least one entry whose virtual node equals node was removed.
     */
    fun removeNode(node: TCPNode): Boolean = bridgeNodes.entries.removeIf { it.value == node }

    /**
     * Matches either the IP text or the host string and skips closed nodes, so callers can reuse a
     * live session instead of opening another.
     */
    fun findConnectedVirtualNode(normalizedHost: String, port: Int): BridgeTCPNode? =
        bridgeNodes.values.find { vNode ->
            !vNode.isClosed && vNode.remotePort == port && (vNode.remoteAddress.address?.hostAddress == normalizedHost || vNode.remoteAddress.hostString == normalizedHost)
        }

    @Throws(IOException::class)
    fun connectBridgedPeer(host: String, virtualPort: Int, autoSync: Boolean = true): BridgeTCPNode {
        // Only negative ports identify bridged peers, so -1 passes while 0 or 8080 throws
        // IllegalArgumentException.
        require(virtualPort < 0) { "Virtual bridge port must be negative, got $virtualPort" }
        // If resolution fails, the trimmed text itself is used as the lookup key.
        val resolvedIp = try {
            InetAddress.getByName(host.trim()).hostAddress ?: host.trim()
        } catch (_: Exception) {
            host.trim()
        }

        // Tries the resolved IP first and then the literal host, because directory keys hold
        // either the carrier's IP text or its host string.
        var mapping = bridgeDirectory[resolvedIp to virtualPort] ?: bridgeDirectory[host.trim() to virtualPort]
        // On a miss or a stale carrier, asks a live bridge at that host for its list.
        // handleListResponse writes the directory before completing the request, so the second
        // lookup can see fresh entries.
        if (mapping == null || mapping.first.isClosed) {
            val candidateBridge = p2p.directNodes.find { n ->
                !n.isClosed && p2p.isNodeBridge(n) && (n.remoteAddress.address?.hostAddress == resolvedIp || n.remoteAddress.hostString == host.trim())
            }
            if (candidateBridge != null) {
                requestBridgePeerList(candidateBridge)
                mapping = bridgeDirectory[resolvedIp to virtualPort] ?: bridgeDirectory[host.trim() to virtualPort]
            }
        }

        // An unknown peer raises IllegalStateException, not IOException.
        val (bridgeNode, targetPeerKey) = mapping ?: throw IllegalStateException(
            "Bridged peer at $host:$virtualPort is not available on any connected bridge",
        )

        if (bridgeNode.isClosed) {
            throw IllegalStateException("Bridge connection to $host is closed")
        }

        return getOrCreateBridgeNode(bridgeNode, targetPeerKey, virtualPort, inbound = false, autoSync = autoSync)
    }

    /**
     * Closes every live virtual node at this host and port, resolving the host the same way
     * connectBridgedPeer does.
     */
    fun disconnectBridgedPeer(host: String, virtualPort: Int) {
        val resolvedIp = try {
            InetAddress.getByName(host.trim()).hostAddress ?: host.trim()
        } catch (_: Exception) {
            host.trim()
        }
        bridgeNodes.values.filter { vNode ->
            !vNode.isClosed && vNode.remotePort == virtualPort && (vNode.remoteAddress.address?.hostAddress == resolvedIp || vNode.remoteAddress.hostString == host.trim())
        }.forEach { it.close() }
    }

    @Throws(IOException::class)
    fun getOrCreateBridgeNode(carrierNode: TCPNode, remotePeerKey: PeerKey, virtualPort: Int, inbound: Boolean, autoSync: Boolean = true): BridgeTCPNode {
        val key = carrierNode to remotePeerKey

        // A live node is returned at once, while a closed one falls through and is replaced.
        bridgeNodes[key]?.let { existing ->
            if (!existing.isClosed) return existing
        }

        // A negative port, as advertised by the bridge, is kept as is. Otherwise, for example with
        // 0, the peer's own assigned port is used.
        val resolvedPort = if (virtualPort < 0) virtualPort else getOrAssignVirtualPort(remotePeerKey)
        val bridgeHost = carrierNode.remoteAddress.address?.hostAddress ?: carrierNode.remoteAddress.hostString
        // Registers the session so connect and disconnect calls by host and port can find it
        // later.
        bridgeDirectory[bridgeHost to resolvedPort] = carrierNode to remotePeerKey

        val newNode =
            BridgeTCPNode(carrierNode, remotePeerKey.arr.copyOf(), p2p.blockHandler, resolvedPort)

        var created = false
        // compute makes check-and-insert atomic per key. When two threads race, one inserts and
        // the other gets the winner's node with created still false, and its own newNode is
        // dropped unregistered.
        val actualNode = bridgeNodes.compute(key) { _, cur: BridgeTCPNode? ->
            if (cur != null && !cur.isClosed) cur else {
                created = true
                newNode
            }
        }!!

        // Only the inserting thread wires the callbacks and announces the node, so these hooks are
        // set up once per session.
        if (!created) return actualNode

        bridgeNodeInboundMap[actualNode] = inbound

        actualNode.onTransferStateChanged = { _ -> p2p.checkAndNotifyTransferState() }
        // The two-argument remove only drops the mapping while it still points at this node, so a
        // replacement made after the close survives.
        actualNode.onClose = {
            val alias = p2p.getNodePeer(actualNode)?.key?.getName() ?: remotePeerKey.getName()
            p2p.logDisconnected(actualNode, alias)
            bridgeNodes.remove(key, actualNode)
            bridgeNodeInboundMap.remove(actualNode)
            p2p.onVirtualNodeClosed(actualNode)
        }

        p2p.onVirtualNodeCreated(actualNode, inbound, autoSync)

        return actualNode
    }

    fun handleBridgeRawBlock(carrierNode: TCPNode, block: TCPBlock) {
        try {
            // Blocks sent to this bridge for forwarding to a target peer
            if (block.id == TCPBlock.BRIDGE_TO_PEER_ID ||
                block.id == TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID ||
                block.id == TCPBlock.BRIDGE_TO_PEER_CLOSE_ID
            ) {
                // A block carrying no target key is dropped without a reply.
                val targetKeyBytes = BridgeTCPNode.extractPeerKeyBytes(block) ?: return

                // While bridging is disabled, the sender gets a close for the target. A -4 block
                // gets no reply, so closes are not echoed back.
                if (!p2p.isBridgeEnabled()) {
                    if (block.id != TCPBlock.BRIDGE_TO_PEER_CLOSE_ID) {
                        try {
                            carrierNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(targetKeyBytes))
                        } catch (_: Exception) {}
                    }
                    return
                }

                // Blocks from a carrier with no known peer are dropped.
                val peer = p2p.getNodePeer(carrierNode) ?: return
                val targetPeerKey = PeerKey(targetKeyBytes)

                val targetNode = p2p.getDirectNodeForPeer(targetPeerKey)

                // The sender's stable virtual port is the address the target sees for it.
                val senderVirtualPort = getOrAssignVirtualPort(peer.key)

                if (targetNode == null || targetNode.isClosed) {
                    if (block.id != TCPBlock.BRIDGE_TO_PEER_CLOSE_ID) {
                        try {
                            carrierNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(targetKeyBytes))
                        } catch (_: Exception) {}
                    }
                    return
                }

                // The block is rebuilt from the sender's key and port; a null result drops it.
                val rewritten =
                    BridgeTCPNode.rewriteForRecipient(block, peer.key.arr, senderVirtualPort) ?: return

                // A -4 block ends the pairing in both directions and is still forwarded, with
                // guarantee and a 2000 ms timeout.
                if (block.id == TCPBlock.BRIDGE_TO_PEER_CLOSE_ID) {
                    activeBridgePairs[peer.key]?.remove(targetPeerKey)
                    activeBridgePairs[targetPeerKey]?.remove(peer.key)
                    targetNode.offerBridgeBlock(rewritten, guarantee = true, timeoutMs = 2000)
                    return
                }

                // Records the pairing both ways so either side's loss can notify the other.
                activeBridgePairs.computeIfAbsent(peer.key) { ConcurrentHashMap.newKeySet() }.add(targetPeerKey)
                activeBridgePairs.computeIfAbsent(targetPeerKey) { ConcurrentHashMap.newKeySet() }.add(peer.key)

                // A -3 block is forwarded with guarantee and a 2000 ms wait; a -2 block is
                // forwarded without guarantee and waits up to 5000 ms.
                val isPriority = block.id == TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID
                val timeoutMs = if (isPriority) 2000L else 5000L
                val forwarded = targetNode.offerBridgeBlock(rewritten, guarantee = isPriority, timeoutMs = timeoutMs)
                // On a failed offer the pairing is dropped and both ends get a close: the sender's
                // close names the target and its port, and the target's close names the sender and
                // its port.
                if (!forwarded) {
                    log("Bridge: congestion forwarding from ${peer.key.getName()} to ${targetPeerKey.getName()}, closing bridged session")
                    activeBridgePairs[peer.key]?.remove(targetPeerKey)
                    activeBridgePairs[targetPeerKey]?.remove(peer.key)
                    val targetVirtualPort = getOrAssignVirtualPort(targetPeerKey)
                    try {
                        carrierNode.sendPriority(
                            BridgeTCPNode.createCloseFromPeerBlock(
                                targetKeyBytes,
                                targetVirtualPort
                            )
                        )
                    } catch (_: Exception) {}
                    try {
                        targetNode.offerBridgeBlock(BridgeTCPNode.createCloseFromPeerBlock(peer.key.arr, senderVirtualPort), guarantee = true, timeoutMs = 1000)
                    } catch (_: Exception) {}
                }
                return
            }

            // Blocks forwarded by a bridge on behalf of a source peer
            if (block.id == TCPBlock.BRIDGE_FROM_PEER_ID ||
                block.id == TCPBlock.BRIDGE_FROM_PEER_PRIORITY_ID ||
                block.id == TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID
            ) {
                // A block without a source key is ignored.
                val sourceKeyBytes = BridgeTCPNode.extractPeerKeyBytes(block) ?: return
                val sourcePeerKey = PeerKey(sourceKeyBytes)
                val sourceVirtualPort = BridgeTCPNode.extractVirtualPort(block)

                // Records negative source ports so connectBridgedPeer can later find this session
                // by bridge host and port.
                if (sourceVirtualPort < 0) {
                    val bridgeHost = carrierNode.remoteAddress.address?.hostAddress ?: carrierNode.remoteAddress.hostString
                    bridgeDirectory[bridgeHost to sourceVirtualPort] = carrierNode to sourcePeerKey
                }

                // A -7 block closes the session if one exists. Other blocks are unwrapped and
                // delivered to an inbound node, which is created on first use.
                if (block.id == TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID) {
                    bridgeNodes.remove(carrierNode to sourcePeerKey)?.closeFromRemote()
                } else {
                    val innerBlock = BridgeTCPNode.unwrapInnerBlock(block) ?: return
                    val vNode = getOrCreateBridgeNode(carrierNode, sourcePeerKey, sourceVirtualPort, inbound = true)
                    vNode.receiveUnwrappedBlock(innerBlock)
                }
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown.
            p2p.logNodeError(carrierNode, "Error handling bridge block: ${e.message}")
        }
    }

    @Throws(IOException::class)
    fun handleListRequest(node: TCPNode, rawHead: ByteArray) {
        val req = BridgeListRequestMessage.read(rawHead.toDataInputStream())
        // Peers are listed only while bridging is on, and never to a virtual node. The requester
        // and connections with no known peer are left out, and each listed peer carries its stable
        // virtual port.
        val entries = if (p2p.isBridgeEnabled() && node !is BridgeTCPNode) {
            p2p.directNodes
                .filter { it != node && !it.isClosed }
                .mapNotNull { n -> p2p.getNodePeer(n)?.let { peer -> BridgePeerEntry(peer.key, getOrAssignVirtualPort(peer.key)) } }
        } else emptyList()

        try {
            node.sendPriority(BridgeListResponseMessage(req.requestId, entries).serialize())
            debug("Served BridgeListResponse (${entries.size} peers) to ${node.remoteAddress}")
        } catch (e: Exception) {
            p2p.logNodeError(node, "Error serving BridgeListRequest: ${e.message}")
        }
    }

    @Throws(IOException::class)
    fun handleListResponse(node: TCPNode, rawHead: ByteArray) {
        val resp = BridgeListResponseMessage.read(rawHead.toDataInputStream())
        val bridgeHost = node.remoteAddress.address?.hostAddress ?: node.remoteAddress.hostString
        resp.entries.forEach { entry ->
            if (entry.virtualPort < 0 && entry.peerKey.arr.size == 32) {
                bridgeDirectory[bridgeHost to entry.virtualPort] = node to entry.peerKey
            }
        }
        requestTracker.complete(resp.requestId, resp.entries)
    }

    /**
     * On timeout or failure the result is the empty list.
     */
    fun requestBridgePeerList(bridgeNode: TCPNode, timeoutMs: Long = 3000): List<BridgePeerEntry> =
        requestTracker.request<List<BridgePeerEntry>>(bridgeNode, timeoutMs, emptyList(),
            onError = { e -> debug("BridgeListRequest to ${bridgeNode.remoteAddress} timed out or failed: ${e.message}") },
        ) { reqId ->
            bridgeNode.sendPriority(BridgeListRequestMessage(reqId).serialize())
        }

    /**
     * Bridges are queried one after another, each waiting up to 3000 ms. A bridge without a
     * resolved address is skipped, as is this server's own entry.
     */
    fun discoverBridgedPeers(found: (PeerAddressInfo) -> Unit) {
        p2p.directNodes.filter { !it.isClosed && p2p.isNodeBridge(it) }.forEach { bridgeNode ->
            val entries = requestBridgePeerList(bridgeNode)
            val addr = bridgeNode.remoteAddress.address ?: return@forEach
            entries.forEach { entry ->
                if (!entry.peerKey.arr.contentEquals(p2p.serverIdentity.key.arr)) {
                    found(PeerAddressInfo(ServerKey(entry.peerKey.arr), listOf(addr), entry.virtualPort, false, false))
                }
            }
        }
    }

    fun onBridgeDisabled() {
        // Takes a snapshot and then clears, so forwarding after this point records new pairs from
        // scratch. Because the map is symmetric, both sides of each pair are sent a close.
        val snapshot = activeBridgePairs.entries.map { (peerA, partners) -> peerA to partners.toSet() }
        activeBridgePairs.clear()
        snapshot.forEach { (peerA, partners) ->
            val nodeA = p2p.getDirectNodeForPeer(peerA) ?: return@forEach
            partners.forEach { peerB ->
                try {
                    nodeA.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(peerB.arr, peerToBridgeVirtualPort[peerB] ?: -1))
                } catch (_: Exception) {
                }
            }
        }
    }

    fun onDirectNodeClosed(node: TCPNode, disconnectedPeerKey: PeerKey?) {
        // Order matters: the sessions this carrier held are closed first, then the directory
        // entries are purged so no lookup returns the dead carrier, then bridged partners are
        // told.
        bridgeNodes.entries.filter { it.key.first == node }.map { it.value }.forEach { vNode ->
            vNode.closeFromRemote()
        }

        bridgeDirectory.entries.removeIf { it.value.first == node }

        if (disconnectedPeerKey != null) {
            // With no key, or no recorded partners, nothing is sent.
            val partners = activeBridgePairs.remove(disconnectedPeerKey) ?: emptySet<PeerKey>()
            val vPort = peerToBridgeVirtualPort[disconnectedPeerKey] ?: -1
            partners.forEach { partnerKey ->
                activeBridgePairs[partnerKey]?.remove(disconnectedPeerKey)
                val partnerNode = p2p.getDirectNodeForPeer(partnerKey)
                if (partnerNode != null && !partnerNode.isClosed) {
                    try {
                        partnerNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(disconnectedPeerKey.arr, vPort))
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    fun closeAllVirtualNodes() {
        // The map is cleared before closing, so lookups never return nodes being torn down, and
        // each onClose hook's two-argument remove finds nothing to remove.
        val virtualNodes = bridgeNodes.values.toList()
        bridgeNodes.clear()
        closeAll(virtualNodes)
    }
}
