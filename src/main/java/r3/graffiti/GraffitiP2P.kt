/*
 * The graffiti node. It keeps its state under one directory: the node's own identity, the local
 * identities (stored through identityCrypto), known peers one file per key, the indexes of
 * GraffitiIndexStore, content files named by their EncryptedMetaKey and .part files of content
 * still arriving. Every connection, a socket node or a node bridged through a carrier, runs the
 * same handshake: both sides send a challenge, each answers the other's with a signed response and
 * switches its sending side to the transport cipher, and the response it receives, once verified,
 * switches on the receiving side and authenticates the node. After that, messages are dispatched
 * by their type tag: sync of headers, metadata, authors and content (resumed from .part files),
 * pushes, keep-alive, and the portal and bridge messages of PortalManager and BridgeManager.
 */
package r3.graffiti

import java.io.File
import java.io.RandomAccessFile
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import r3.io.IniParser
import r3.io.closeAll
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.net.discover.PeerAddressInfo
import r3.net.discover.ScanDiscoverServer
import r3.net.tcp.TCPBlockHandler
import r3.net.tcp.TCPFileStream
import r3.net.tcp.TCPNode
import r3.net.tcp.TransportCipher
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.pke.Peer
import r3.pke.PeerKey
import r3.pke.ServerKey
import r3.pke.deriveDhSharedKey
import r3.pke.ecdhSharedSecret
import r3.pke.getName
import r3.pke.randomCurveScalar
import r3.pke.scalarMultiplyG
import r3.source.FileSource
import r3.source.ListWritable
import r3.source.StringWritable
import r3.thread.pthread
import r3.util.srnd

/**
 * Holds one node's whole store and session handling in memory: the constructor fills the caches
 * from indexStore and the peer and identity files, then starts the keep-alive thread. Connections
 * enter through startTCPServer, getTCPNode or onVirtualNodeCreated, each gets a NodeState in
 * states, and every block they receive reaches onMessage through blockHandler. A content body
 * first passes createFileStreamForHeader, which claims its key in partWriters and picks the file,
 * then onContent, which verifies it, moves it into contentDir, releases the claim and enforces the
 * quota. Replies that read stored data run one at a time on contentSender instead of the receiving
 * thread.
 */
class GraffitiP2P(val dir: File, private val identityCrypto: IdentityStorageCrypto = PlaintextIdentityStorageCrypto) {

    data class ImportResult(val importedMessages: Int, val skippedMessages: Int, val importedPeers: Int)

    /**
     * Handshake and session state of one node. Our nonce and ephemeral key are made with it; the
     * peer is set once its response verifies.
     */
    private class NodeState(@Volatile var autoSync: Boolean = true) {
        /**
         * Fresh random 32 bytes per connection; the peer's signed response must be valid for them,
         * so a response made for another challenge fails the check.
         */
        val nonce: ByteArray = srnd.getByteArray(32)
        /**
         * Ephemeral key pair made per connection: both transport keys come from it and the peer's
         * ephemeral point, so every session gets keys of its own.
         */
        val eScalar = randomCurveScalar()
        val ePoint = scalarMultiplyG(eScalar)
        /**
         * Guarded by synchronizing on this state, so at most one challenge goes out per node.
         */
        var challengeSent = false
        /**
         * Set by the first challenge received; a second one closes the node, and without it a
         * response is refused.
         */
        @Volatile var peerChallenge: ChallengeMessage? = null
        @Volatile var peer: Peer? = null
        @Volatile var isBridge = false
        @Volatile var lastPingMs = 0L
        /**
         * Released once, when the peer's response verifies; waitUntilNodeAuthenticated blocks on
         * it.
         */
        val authenticated = CountDownLatch(1)
    }

    /**
     * Holds finished content, one file per key, named by the key's toString.
     */
    val contentDir = File(dir, "content")
    val tmpDir = File(dir, "tmp")
    val portalDir = File(dir, "portal")
    private val peersDir = File(dir, "peers")
    private val identitiesDir = File(dir, "identities")

    /**
     * Loads and appends the meta, deleted, ignored and quota indexes that the caches below mirror.
     */
    val indexStore = GraffitiIndexStore(dir)
    /**
     * Every stored metadata by key; purged and deleted keys are removed from it, so it is the set
     * answered to queries.
     */
    private val metaCache = ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>()
    /**
     * Local time a metadata was stored; a query's since is compared with it, and the quota purge
     * picks its entries from it.
     */
    private val metaTimeCache = ConcurrentHashMap<EncryptedMetaKey, Long>()
    /**
     * Keys deleted or purged; their metadata is neither sent nor accepted again.
     */
    private val deletedCache: MutableSet<EncryptedMetaKey> = ConcurrentHashMap.newKeySet()
    private val ignoredIdentities: MutableSet<IdentityKey> = ConcurrentHashMap.newKeySet()
    private val ignoredContent: MutableSet<EncryptedMetaKey> = ConcurrentHashMap.newKeySet()
    /**
     * A count handed to indexStore with every meta append and save, alongside the caches.
     */
    private val uncompactedDeletes = AtomicInteger(0)
    /**
     * Content bytes allowed in contentDir; loaded from the index store, falling back to
     * DEFAULT_QUOTA.
     */
    var quota: Long

    private val peers = ConcurrentHashMap<PeerKey, Peer>()
    private val identities = ConcurrentHashMap<IdentityKey, Identity>()
    /**
     * Signs this node's handshake responses; its key is also announced to LAN discovery in main.
     */
    val serverIdentity: Identity
    /**
     * Bytes of content files of at most SMALL_CONTENT_BYTES, cleared when content is stored anew
     * or purged.
     */
    private val smallContent = ConcurrentHashMap<EncryptedMetaKey, ByteArray>()
    /** Keys whose metadata was decrypted and logged already. */
    private val warmedKeys: MutableSet<EncryptedMetaKey> = ConcurrentHashMap.newKeySet()
    /** The peer's serverTime of the last sync, sent back as the next since. */
    private val syncSince = ConcurrentHashMap<PeerKey, Long>()
    /** Metadata waiting for its author's peer record. */
    private val pendingMetas = ConcurrentHashMap<PeerKey, MutableList<Pair<TCPNode, EncryptedContentMetaData>>>()
    /** The node whose content stream writes a key's .part file, until it is stored or rejected or the node closes. */
    private val partWriters = ConcurrentHashMap<EncryptedMetaKey, TCPNode>()

    /**
     * One entry per node, created by whichever comes first, startHandshake or a received block,
     * and dropped by forgetNode.
     */
    private val states = ConcurrentHashMap<TCPNode, NodeState>()
    /**
     * Copy-on-write so keepAlive and allNodes can iterate while nodes are added or removed by
     * their own threads.
     */
    val directNodes = CopyOnWriteArrayList<TCPNode>()
    private val requestTracker = NodeRequestTracker()
    internal val bridgeManager = BridgeManager(this, requestTracker)
    val portalManager = PortalManager(this, requestTracker)
    val blockHandler = TCPBlockHandler(tmpDir, fileStreamFactory = GraffitiP2PBlockHandler(this), contentHandler = ::onMessage)
    /**
     * A single daemon thread runs the queued tasks one at a time, in order, so long content sends
     * do not block message handling.
     */
    private val contentSender = Executors.newSingleThreadExecutor { r -> Thread(r, "graffiti-content-sender").apply { isDaemon = true } }
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var closed = false

    var relay = false
    var bridgeEnabled = false
        set(value) {
            // Only a change from enabled to disabled is passed to the bridge manager; enabling or
            // setting the same value does nothing more.
            val was = field
            field = value
            if (was && !value) bridgeManager.onBridgeDisabled()
        }
    /** Told when "any node transferring" changes. */
    var onTransferStateChanged: ((Boolean) -> Unit)? = null
    /**
     * Last state passed to onTransferStateChanged; read and written only inside the synchronized
     * checkAndNotifyTransferState.
     */
    private var anyTransferring = false

    /**
     * Directories are made first since the index store and the later reads and writes expect them;
     * unreadable peer or identity files are skipped and logged.
     */
    init {
        listOf(contentDir, tmpDir, portalDir, peersDir, identitiesDir).forEach { it.mkdirs() }
        indexStore.loadOrMigrateDeleted(deletedCache)
        indexStore.loadOrMigrateIgnored(ignoredIdentities, ignoredContent)
        indexStore.loadOrMigrateMeta(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
        quota = indexStore.loadQuota(DEFAULT_QUOTA)
        peersDir.listFiles()?.forEach { f ->
            try {
                val peer = f.toDataInputStream().use { Peer.read(it) }
                peers[peer.key] = peer
            } catch (e: Exception) {
                log("Skipping peer file ${f.name}: ${e.message}")
            }
        }
        identitiesDir.listFiles()?.forEach { f ->
            try {
                val id = readIdentity(f)
                identities[id.key] = id
            } catch (e: Exception) {
                log("Skipping identity file ${f.name}: ${e.message}")
            }
        }
        // Made and stored encrypted on first start; a server.identity that exists but cannot be
        // read makes the constructor throw.
        val serverFile = File(dir, "server.identity")
        serverIdentity = if (serverFile.exists()) readIdentity(serverFile) else Identity().also {
            serverFile.writeBytes(identityCrypto.encrypt(it.serialize()))
        }
        log("Node ${serverIdentity.key.getName()}: ${metaCache.size} messages, ${peers.size} peers, ${identities.size} identities")
        // Started last, once every cache and the server identity are in place.
        pthread { keepAlive() }
    }

    private fun readIdentity(f: File): Identity = identityCrypto.decrypt(f.readBytes()).toDataInputStream().use { Identity.read(it) }

    // ---------------------------------------------------------------- store

    fun getMetaByKey(key: EncryptedMetaKey): EncryptedContentMetaData? = metaCache[key]

    /**
     * The local time the metadata was stored here, not the author's time; null for unknown or
     * purged keys.
     */
    fun getMetaTimeByKey(key: EncryptedMetaKey): Long? = metaTimeCache[key]

    fun isMessageDeleted(key: EncryptedMetaKey): Boolean = deletedCache.contains(key)

    private fun contentFile(key: EncryptedMetaKey) = File(contentDir, key.toString())

    private fun partFile(key: EncryptedMetaKey) = File(tmpDir, "$key.part")

    fun hasContent(key: EncryptedMetaKey): Boolean = contentFile(key).exists()

    /**
     * Returns null for a missing file or one over 64 KiB; the first read of a small file is
     * cached, and later calls return the cached array.
     */
    fun getSmallContentBytes(key: EncryptedMetaKey): ByteArray? = smallContent[key] ?: contentFile(key).let { f ->
        if (f.isFile && f.length() <= SMALL_CONTENT_BYTES) f.readBytes().also { smallContent[key] = it } else null
    }

    fun getPeerByKey(key: PeerKey): Peer? = peers[key]

    /**
     * The map is updated before the file, so the peer is known in memory even if the write throws.
     */
    fun savePeer(peer: Peer) {
        peers[peer.key] = peer
        File(peersDir, peer.key.toString()).writeBytes(peer.serialize())
    }

    fun listIdentities(): List<Identity> = identities.values.toList()

    fun getIdentityByKey(key: IdentityKey): Identity? = identities[key]

    /**
     * Written through identityCrypto, the same way the constructor reads identity files back.
     */
    fun saveIdentity(identity: Identity) {
        identities[identity.key] = identity
        File(identitiesDir, identity.key.toString()).writeBytes(identityCrypto.encrypt(identity.serialize()))
    }

    /** The author among known peers, then among local identities. */
    private fun findAuthor(key: PeerKey): Peer? = getPeerByKey(key) ?: getIdentityByKey(IdentityKey(key.arr))?.asPeer()

    /**
     * A header is skipped if its own key is ignored, or its recipient or its author (taken as an
     * identity key) is.
     */
    private fun isIgnored(h: EncryptedContentHeader) =
        h.key in ignoredContent || h.recipient in ignoredIdentities || IdentityKey(h.author.arr) in ignoredIdentities

    /**
     * Cache first, then the index file; the time given becomes the since value that queries
     * compare with.
     */
    fun putImportedMeta(key: EncryptedMetaKey, eMeta: EncryptedContentMetaData, time: Long, bytes: ByteArray) {
        metaCache[key] = eMeta
        metaTimeCache[key] = time
        indexStore.appendMetaIndex(eMeta, time, bytes, metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
    }

    /**
     * Drops any cached small bytes of an earlier file under the key and the .part file once the
     * content is in contentDir.
     */
    fun onImportedContentStored(key: EncryptedMetaKey, file: File) {
        smallContent.remove(key)
        partFile(key).delete()
        log("Stored content ${key.getName()} (${file.length()} bytes)")
    }

    /**
     * Runs on contentSender; only keys whose recipient is a local identity are decrypted, each at
     * most once, and a key that fails to decrypt is marked too and not tried again.
     */
    fun triggerMetaWarmup(keys: Collection<EncryptedMetaKey>) = runOnContentSender {
        for (key in keys) {
            val eMeta = getMetaByKey(key) ?: continue
            val id = getIdentityByKey(eMeta.recipient) ?: continue
            if (!warmedKeys.add(key)) continue
            try {
                val meta = eMeta.decrypt(id).first
                log("New message for ${id.key.getName()}: ${meta.name} (${meta.length} bytes)")
            } catch (e: Exception) {
                log("Cannot decrypt metadata ${key.getName()}: ${e.message}")
            }
        }
    }

    /**
     * Sent to every open node with an authenticated peer, direct or bridged; unknown keys send
     * nothing.
     */
    fun pushNewMessage(key: EncryptedMetaKey) {
        val eMeta = getMetaByKey(key) ?: return
        val bytes = EncryptedMetaMessage(eMeta).serialize()
        allNodes().filter { !it.isClosed && getNodePeer(it) != null }.forEach { it.send(bytes) }
    }

    /**
     * Synchronized so concurrent stores do not purge in parallel; the size is summed again after
     * each round.
     */
    @Synchronized
    fun checkAndEnforceQuota() {
        fun stored() = contentDir.listFiles()?.sumOf { it.length() } ?: 0L
        var purged = 0
        while (stored() > quota) {
            // Every timed entry, ordered by PurgeOldestHalfOverallComparator; each round removes
            // those entries from metaTimeCache, so the loop ends at the latest when it is empty.
            val entries = metaTimeCache.map { (k, t) -> PurgeOldestHalfOverallMsgEntry(k, t) }.sortedWith(PurgeOldestHalfOverallComparator())
            if (entries.isEmpty()) break
            // Half of the entries, at least one: 10 entries purge 5, 3 purge 1, and a single entry
            // purges itself.
            entries.take(maxOf(1, entries.size / 2)).forEach { e ->
                deletedCache.add(e.key)
                // Each purged key is written to the deleted index at once; the meta index is
                // rewritten once after the loop.
                indexStore.appendDeletedIndex(e.key, deletedCache)
                metaCache.remove(e.key)
                metaTimeCache.remove(e.key)
                warmedKeys.remove(e.key)
                smallContent.remove(e.key)
                contentFile(e.key).delete()
                purged++
            }
        }
        if (purged > 0) {
            indexStore.saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
            log("Quota of $quota bytes exceeded: purged the $purged oldest messages")
        }
    }

    // ---------------------------------------------------------------- nodes

    private fun allNodes(): List<TCPNode> = directNodes + bridgeManager.virtualNodes()

    /**
     * Null until the node's handshake response has verified, and after the node is forgotten.
     */
    fun getNodePeer(node: TCPNode): Peer? = states[node]?.peer

    /**
     * Only direct nodes are searched, never bridged ones; closed nodes are passed over.
     */
    fun getDirectNodeForPeer(peerKey: PeerKey): TCPNode? = directNodes.find { !it.isClosed && getNodePeer(it)?.key == peerKey }

    fun isNodeBridge(node: TCPNode): Boolean = states[node]?.isBridge == true

    fun isBridgeEnabled(): Boolean = bridgeEnabled

    /**
     * False on timeout or when the node has no state; a latch already released returns true at
     * once.
     */
    fun waitUntilNodeAuthenticated(node: TCPNode, timeoutMs: Long = 15_000L): Boolean =
        states[node]?.authenticated?.await(timeoutMs, TimeUnit.MILLISECONDS) == true

    /**
     * Exceptions of the task are logged instead of ending the sender thread.
     */
    fun runOnContentSender(task: () -> Unit) {
        contentSender.execute {
            try {
                task()
            } catch (e: Exception) {
                log("Content sender: ${e.message}")
            }
        }
    }

    /**
     * Compares the transfer state of all nodes with the last reported one, so the callback fires
     * only on a change.
     */
    @Synchronized
    fun checkAndNotifyTransferState() {
        val any = allNodes().any { it.isTransferring }
        if (any != anyTransferring) {
            anyTransferring = any
            onTransferStateChanged?.invoke(any)
        }
    }

    /**
     * Shows "?" for nodes whose peer is not known yet.
     */
    fun logNodeError(node: TCPNode, msg: String) = log("$node (${getNodePeer(node)?.key?.getName() ?: "?"}): $msg")

    fun logDisconnected(node: TCPNode, alias: String) = log("Disconnected $alias ($node)")

    fun onVirtualNodeCreated(node: TCPNode, inbound: Boolean, autoSync: Boolean) {
        log("${if (inbound) "Bridged peer connected" else "Connected through bridge"}: $node")
        startHandshake(node, autoSync)
    }

    fun onVirtualNodeClosed(node: TCPNode) = forgetNode(node)

    /** Drops what is held for a closed node: its pending requests, the .part files it writes and its state. */
    private fun forgetNode(node: TCPNode) {
        requestTracker.cancelForNode(node)
        // Frees every key this node was writing, so a later query can request those keys again
        // from another node.
        partWriters.values.removeAll(setOf(node))
        states.remove(node)
    }

    /**
     * The bound socket is kept so close can stop the accept loop; accepting runs on its own
     * thread.
     */
    fun startTCPServer(port: Int) {
        val server = ServerSocket(port)
        serverSocket = server
        pthread {
            while (!server.isClosed) {
                try {
                    // Inbound nodes always sync automatically once authenticated.
                    val node = TCPNode(server.accept(), blockHandler)
                    node.bridgeBlockInterceptor = GraffitiP2PStartTCPServerHandler(bridgeManager)
                    addDirectNode(node, true)
                    log("Accepted $node")
                } catch (e: Exception) {
                    // An accept failing because the server was closed is not logged.
                    if (!server.isClosed) log("TCP server: ${e.message}")
                }
            }
        }
        log("Listening on port $port")
    }

    /**
     * Returns an existing open node to the same address and port instead of dialing again.
     */
    fun getTCPNode(host: String, port: Int, autoSync: Boolean = true): TCPNode {
        // Resolved once so a host name and its address match the same existing node.
        val ip = InetAddress.getByName(host.trim()).hostAddress
        // A negative port names a peer behind a bridge: a connected virtual node is reused,
        // otherwise the bridge manager connects it.
        if (port < 0) return bridgeManager.findConnectedVirtualNode(ip, port) ?: bridgeManager.connectBridgedPeer(host, port, autoSync)
        directNodes.find { !it.isClosed && it.remotePort == port && it.remoteAddress.address.hostAddress == ip }?.let { return it }
        // Blocks for at most 10 s while connecting; a failure throws to the caller.
        val socket = Socket().apply { connect(InetSocketAddress(host.trim(), port), 10_000) }
        val node = TCPNode(socket, blockHandler)
        node.bridgeBlockInterceptor = GraffitiP2PGetTCPNodeHandler(bridgeManager)
        addDirectNode(node, autoSync)
        log("Connected to $node")
        return node
    }

    /**
     * Negative ports go to the bridge manager as in getTCPNode; for direct nodes every match is
     * closed and cleanup runs in each node's onClose.
     */
    fun disconnect(host: String, port: Int) {
        if (port < 0) return bridgeManager.disconnectBridgedPeer(host, port)
        val ip = InetAddress.getByName(host.trim()).hostAddress
        directNodes.filter { it.remotePort == port && it.remoteAddress.address.hostAddress == ip }.forEach { it.close() }
    }

    /**
     * Callbacks are set before the node is listed and the handshake starts, so a node closing
     * early is still cleaned up.
     */
    private fun addDirectNode(node: TCPNode, autoSync: Boolean) {
        node.onTransferStateChanged = { checkAndNotifyTransferState() }
        // On close the bridge manager is told with the peer key read before forgetNode drops it;
        // an unauthenticated node logs as such.
        node.onClose = {
            directNodes.remove(node)
            val peerKey = getNodePeer(node)?.key
            bridgeManager.onDirectNodeClosed(node, peerKey)
            forgetNode(node)
            logDisconnected(node, peerKey?.getName() ?: "unauthenticated peer")
        }
        directNodes.add(node)
        startHandshake(node, autoSync)
    }

    /**
     * Stops accepting first, then closes bridged and direct nodes, pending sends and the block
     * handler; the closed flag ends keepAlive at its next wake-up.
     */
    fun close() {
        closed = true
        serverSocket?.close()
        bridgeManager.closeAllVirtualNodes()
        closeAll(directNodes.toList())
        contentSender.shutdownNow()
        blockHandler.close()
    }

    /** Pings authenticated nodes quiet for 30 s and closes nodes quiet for 120 s. */
    private fun keepAlive() {
        while (!closed) {
            try {
                // Checks every 5 s, so a quiet node closes between 120 and about 125 s after its
                // last activity.
                Thread.sleep(5_000L)
            } catch (_: InterruptedException) {
                return
            }
            val now = System.currentTimeMillis()
            for (node in allNodes()) {
                val st = states[node] ?: continue
                // Example: last activity at t, no pong: pings at t+30 s, t+60 s and t+90 s since
                // lastPingMs moves on, then closes at about t+120 s; unauthenticated nodes are
                // never pinged but still closed.
                if (now - node.lastActivityMs > 120_000L) {
                    logNodeError(node, "quiet for 120 s, closing")
                    node.close()
                } else if (st.peer != null && now - maxOf(node.lastActivityMs, st.lastPingMs) >= 30_000L) {
                    st.lastPingMs = now
                    node.send(StringWritable(PingMessage.type).serialize())
                }
            }
        }
    }

    // ---------------------------------------------------------------- handshake

    private fun startHandshake(node: TCPNode, autoSync: Boolean = true) {
        // Creates the state if none exists, but always overwrites autoSync with the value given.
        val st = states.computeIfAbsent(node) { NodeState() }
        st.autoSync = autoSync
        synchronized(st) {
            // A second call, as from onChallenge after addDirectNode, sends nothing.
            if (st.challengeSent) return
            st.challengeSent = true
            // Sent in plaintext because no transport cipher exists before the responses.
            node.sendPlaintext(ChallengeMessage(st.nonce, st.ePoint).serialize())
        }
    }

    private fun onChallenge(node: TCPNode, st: NodeState, msg: ChallengeMessage) {
        // Our challenge goes out first: after the response below our blocks are encrypted.
        startHandshake(node, st.autoSync)
        // A repeated challenge on one node ends the connection.
        if (st.peerChallenge != null) return node.close()
        st.peerChallenge = msg
        // Binds our response to the peer's nonce and ephemeral point, our ephemeral point and our
        // relay and bridge flags, so the signature cannot be reused for another connection.
        val transcript = ChallengeResponseMessage.buildHandshakeTranscript(msg.nonce, msg.ephemeralDhPublic, st.ePoint, relay, bridgeEnabled)
        val response = ChallengeResponseMessage(serverIdentity.asPeer(), serverIdentity.sign(transcript), relay, bridgeEnabled)
        // Ours first then the peer's point; the peer derives its receive key with the same order,
        // so both sides hold the same key for this direction.
        val tx = deriveDhSharedKey(ecdhSharedSecret(st.eScalar, msg.ephemeralDhPublic), st.ePoint, msg.ephemeralDhPublic, TRANSPORT_INFO)
        // From this block on everything we send is encrypted; our challenge above had to leave
        // before.
        node.sendHandshakeResponseAndEnableTx(response.serialize(), TransportCipher(tx))
    }

    private fun onChallengeResponse(node: TCPNode, st: NodeState, msg: ChallengeResponseMessage) {
        val pc = st.peerChallenge
        // Refused when no challenge of the peer was seen, the peer is set already, or the response
        // does not check out against our nonce, our point and the peer's point.
        if (pc == null || st.peer != null || !msg.isValidFor(st.nonce, st.ePoint, pc.ephemeralDhPublic)) {
            logNodeError(node, "handshake failed")
            return node.close()
        }
        // Point order reversed against the send key, matching the peer's own send key.
        val rx = deriveDhSharedKey(ecdhSharedSecret(st.eScalar, pc.ephemeralDhPublic), pc.ephemeralDhPublic, st.ePoint, TRANSPORT_INFO)
        node.rxCipher = TransportCipher(rx)
        st.isBridge = msg.isBridge
        st.peer = msg.peer
        savePeer(msg.peer)
        // Released only after the peer is set and saved, so waiters see an authenticated node.
        st.authenticated.countDown()
        log("Authenticated ${msg.peer.key.getName()} on $node${if (msg.isBridge) " (bridge)" else ""}${if (msg.isRelay) " (relay)" else ""}")
        // Sync starts from the server time of this peer's last query response, 0 the first time,
        // which asks for all headers.
        if (st.autoSync) node.send(QueryRequestMessage(syncSince[msg.peer.key] ?: 0L).serialize())
    }

    // ---------------------------------------------------------------- messages

    /**
     * A "content" body goes to its key's .part file, appended from the message's offset, unless a
     * stream of that key is arriving already: then it goes to a temp file and is dropped.
     */
    fun createFileStreamForHeader(node: TCPNode, header: ByteArray): TCPFileStream {
        // Only authenticated nodes may write .part files; any other block or type goes to a
        // temporary file.
        val msg = if (getNodePeer(node) == null || StringWritable.read(header.toDataInputStream()).str != EncryptedContentMessage.type) null
            else EncryptedContentMessage.read(header.toDataInputStream())
        // putIfAbsent claims the key for this node; a second stream of the same key meanwhile
        // lands in a temporary file that onContent ignores.
        if (msg == null || partWriters.putIfAbsent(msg.eMeta.key, node) != null) {
            return TCPFileStream(File.createTempFile("r3tmp_", null, tmpDir))
        }
        val part = partFile(msg.eMeta.key)
        // A .part file longer than the offset is cut to it before appending: with 1,000 bytes held
        // and offset 600, bytes 600 on are dropped and rewritten.
        if (part.length() > msg.offset) RandomAccessFile(part, "rw").use { it.setLength(msg.offset) }
        // Kept after the stream closes so onContent can check it, or a later request can resume
        // it.
        return TCPFileStream(part, append = true, deleteOnClose = false)
    }

    /**
     * Exceptions of any handler are logged; the node stays open.
     */
    private fun onMessage(node: TCPNode, header: ByteArray, file: File?) {
        try {
            val type = StringWritable.read(header.toDataInputStream()).str
            // The state is made here if a block arrives before startHandshake ran for the node.
            val st = states.computeIfAbsent(node) { NodeState() }
            // The header is read from its start again, since each message's read parses the type
            // tag too.
            val dis = header.toDataInputStream()
            when {
                type == ChallengeMessage.type -> onChallenge(node, st, ChallengeMessage.read(dis))
                type == ChallengeResponseMessage.type -> onChallengeResponse(node, st, ChallengeResponseMessage.read(dis))
                // Any type besides the two handshake ones is refused, and the node closed, until
                // the peer is set.
                st.peer == null -> {
                    logNodeError(node, "'$type' before authentication, closing")
                    node.close()
                }
                else -> when (type) {
                    PingMessage.type -> node.send(StringWritable(PongMessage.type).serialize())
                    PongMessage.type -> {}
                    QueryRequestMessage.type -> onQueryRequest(node, QueryRequestMessage.read(dis))
                    QueryResponseMessage.type -> onQueryResponse(node, st, QueryResponseMessage.read(dis), file)
                    MetaRequestMessage.type -> onMetaRequest(node, MetaRequestMessage.read(dis))
                    EncryptedMetaMessage.type -> onMeta(node, EncryptedMetaMessage.read(dis).eMeta)
                    PeerRequestMessage.type -> onPeerRequest(node, PeerRequestMessage.read(dis))
                    PeerResponseMessage.type -> onPeerResponse(PeerResponseMessage.read(dis))
                    ContentRequestMessage.type -> onContentRequest(node, ContentRequestMessage.read(dis))
                    EncryptedContentMessage.type -> onContent(node, EncryptedContentMessage.read(dis), file)
                    PortalListRequestMessage.type -> portalManager.handleListRequest(node, header)
                    PortalListResponseMessage.type -> portalManager.handleListResponse(node, header, file)
                    PortalChunkRequestMessage.type -> portalManager.handleChunkRequest(node, header)
                    PortalChunkResponseMessage.type -> portalManager.handleChunkResponse(header, file)
                    BridgeListRequestMessage.type -> bridgeManager.handleListRequest(node, header)
                    BridgeListResponseMessage.type -> bridgeManager.handleListResponse(node, header)
                    else -> logNodeError(node, "unknown message '$type'")
                }
            }
        } catch (e: Exception) {
            logNodeError(node, "error handling message: $e")
        }
    }

    /**
     * Runs on contentSender; the length sent with each header is that of the content file here, 0
     * when there is none.
     */
    private fun onQueryRequest(node: TCPNode, req: QueryRequestMessage) = runOnContentSender {
        val now = System.currentTimeMillis()
        // Headers of messages stored here at or after the requested time, deleted ones left out.
        val headers = metaCache.filter { (k, _) -> !isMessageDeleted(k) && (metaTimeCache[k] ?: 0L) >= req.since }
            .map { (k, eMeta) -> eMeta.toHeader(contentFile(k).length()) }
        // The reply time is taken before the scan, so a message stored during it falls at or after
        // the next since and is sent again, not missed.
        node.send(QueryResponseMessage(now).serialize(), ListWritable(headers).serialize())
    }

    private fun onQueryResponse(node: TCPNode, st: NodeState, resp: QueryResponseMessage, file: File?) {
        // Headers come as the body file; with no body the list is empty.
        val headers = file?.toDataInputStream()?.use { ListWritable.read(it, GraffitiP2PHandleQueryResponseMessageHeaderReader()).list }.orEmpty()
        // This response's server time is the since of the next query to the same peer.
        st.peer?.let { syncSince[it.key] = resp.serverTime }
        val wanted = headers.filter { !isMessageDeleted(it.key) && !isIgnored(it) }
        // Missing metadata is asked for in requests of up to 500 keys: 1,200 keys make 3 requests
        // of 500, 500 and 200.
        wanted.filter { getMetaByKey(it.key) == null }.map { it.key }.chunked(MAX_KEYS_PER_REQUEST).forEach {
            node.send(MetaRequestMessage(it).serialize())
        }
        // Content still missing for metadata held already, e.g. a transfer cut off before: resumed.
        requestContent(node, wanted.filter { getMetaByKey(it.key) != null && !hasContent(it.key) && it.contentLength > 0 && wantsContent(it.recipient) }.map { it.key })
    }

    private fun onMetaRequest(node: TCPNode, req: MetaRequestMessage) = runOnContentSender {
        req.keys.filter { !isMessageDeleted(it) }.mapNotNull { getMetaByKey(it) }.forEach { node.send(EncryptedMetaMessage(it).serialize()) }
    }

    /**
     * A relay fetches content for any recipient; otherwise only for local identities.
     */
    private fun wantsContent(recipient: IdentityKey) = relay || getIdentityByKey(recipient) != null

    /**
     * Keys already arriving are skipped; each key's offset is its .part file length, 0 when there
     * is none, so an interrupted transfer resumes.
     */
    private fun requestContent(node: TCPNode, keys: List<EncryptedMetaKey>) = keys.filter { !partWriters.containsKey(it) }.chunked(MAX_KEYS_PER_REQUEST).forEach { chunk ->
        node.send(ContentRequestMessage(chunk, chunk.associateWith { partFile(it).length() }).serialize())
    }

    private fun onMeta(node: TCPNode, eMeta: EncryptedContentMetaData) {
        val key = eMeta.key
        // Known, deleted and ignored metadata are dropped silently.
        if (getMetaByKey(key) != null || isMessageDeleted(key) || isIgnored(eMeta.toHeader())) return
        val author = findAuthor(eMeta.author)
        // Held until a peer response names the author, then replayed through onMeta.
        if (author == null) {
            pendingMetas.computeIfAbsent(eMeta.author) { CopyOnWriteArrayList() }.add(node to eMeta)
            node.send(PeerRequestMessage(listOf(eMeta.author)).serialize())
            return
        }
        // Metadata whose signature does not verify against the author is logged and not stored.
        if (!eMeta.verify(author)) return logNodeError(node, "rejected metadata ${key.getName()}: bad signature of ${eMeta.author.getName()}")
        // Stored with the local receipt time, which decides which later queries include it.
        putImportedMeta(key, eMeta, System.currentTimeMillis(), eMeta.serialize())
        triggerMetaWarmup(listOf(key))
        // Content is requested from the node that sent the metadata.
        if (wantsContent(eMeta.recipient)) requestContent(node, listOf(key))
    }

    /**
     * Unknown keys are left out, so the response may hold fewer peers than asked for.
     */
    private fun onPeerRequest(node: TCPNode, req: PeerRequestMessage) {
        node.send(PeerResponseMessage(req.keys.mapNotNull { findAuthor(it) }).serialize())
    }

    private fun onPeerResponse(resp: PeerResponseMessage) {
        for (peer in resp.peers) {
            // A key known already keeps its stored record; pending metadata is replayed in either
            // case.
            if (getPeerByKey(peer.key) == null) savePeer(peer)
            pendingMetas.remove(peer.key)?.forEach { (node, eMeta) -> onMeta(node, eMeta) }
        }
    }

    /**
     * Runs on contentSender; keys without metadata, deleted ones and ones with no content file are
     * skipped.
     */
    private fun onContentRequest(node: TCPNode, req: ContentRequestMessage) = runOnContentSender {
        for (key in req.keys) {
            val eMeta = getMetaByKey(key) ?: continue
            val f = contentFile(key)
            if (isMessageDeleted(key) || !f.isFile) continue
            val length = f.length()
            // Clamped to the file: an offset of 1,500 on a 1,000-byte file becomes 1,000, which
            // sends an empty body.
            val offset = (req.offsets[key] ?: 0L).coerceIn(0L, length)
            val header = EncryptedContentMessage(eMeta, length, offset).serialize()
            val small = getSmallContentBytes(key)
            // Small files are sent from memory from the offset on.
            if (small != null) node.send(header, small.copyOfRange(offset.toInt(), small.size))
            else f.inputStream().use { input ->
                input.channel.position(offset)
                // Larger files stream from the offset through a 512 KiB buffer.
                node.send(header, input.buffered(512 * 1024))
            }
        }
    }

    /**
     * Only a completed stream into this key's .part file is handled; it is stored, kept for
     * resuming, or deleted.
     */
    private fun onContent(node: TCPNode, msg: EncryptedContentMessage, file: File?) {
        val key = msg.eMeta.key
        val eMeta = getMetaByKey(key)
        // A stream dropped while another of its key was arriving is not the .part file.
        if (file == null || file != partFile(key)) return
        try {
            // Without metadata, or with content stored already, the received bytes are of no use.
            if (eMeta == null || hasContent(key)) {
                file.delete()
                return
            }
            // Cut off before its length: the .part file stays for the next request to resume.
            if (file.length() < msg.contentLength) return
            val author = findAuthor(eMeta.author)
            // The .part file must match the announced length exactly and verify as the author's
            // ciphertext, else it is deleted.
            if (author == null || file.length() != msg.contentLength || !eMeta.verifyCiphertext(author, FileSource(file))) {
                logNodeError(node, "rejected content ${key.getName()}")
                file.delete()
                return
            }
            val dest = contentFile(key)
            // A rename that fails, for example across file systems, falls back to copying then
            // deleting.
            if (!file.renameTo(dest)) {
                file.copyTo(dest, overwrite = true)
                file.delete()
            }
            onImportedContentStored(key, dest)
            // Storing may push contentDir over the quota, so older messages may be purged at once.
            checkAndEnforceQuota()
        } finally {
            // Releases the key only if this node claims it, so another node's claim stays.
            partWriters.remove(key, node)
        }
    }

    companion object {
        const val TRANSPORT_INFO = "graffiti-p521-transport"
        const val DEFAULT_PORT = 52853
        /**
         * 10 GiB: 10 × 1,073,741,824 = 10,737,418,240 bytes.
         */
        const val DEFAULT_QUOTA = 10L * 1024 * 1024 * 1024
        /**
         * 65,536 bytes; files up to this size are cached and sent from memory.
         */
        const val SMALL_CONTENT_BYTES = 64 * 1024
        /** Keeps a request of keys (and offsets) within one 64 KiB block. */
        const val MAX_KEYS_PER_REQUEST = 500
    }
}

/**
 * Starts a node on the data dir given (default "graffiti") with the settings of its graffiti.ini
 * (port, bridge, relay, peers as a host:port list), connects to the peers and to the peers behind
 * the bridges among them, answers LAN discovery probes, and runs until stopped.
 */
fun main(args: Array<String>) {
    // The data directory is the first argument, "graffiti" when none is given.
    val dir = File(args.getOrElse(0) { "graffiti" })
    val iniFile = File(dir, "graffiti.ini")
    val ini = if (iniFile.isFile) IniParser(iniFile) else null
    // The ini is optional; every missing key falls back to the default shown.
    val port = ini?.getInt("port") ?: GraffitiP2P.DEFAULT_PORT
    val p2p = GraffitiP2P(dir)
    p2p.bridgeEnabled = ini?.getBoolean("bridge") ?: false
    p2p.relay = ini?.getBoolean("relay") ?: false
    // Closes the node on JVM exit so sockets and the sender thread stop.
    Runtime.getRuntime().addShutdownHook(Thread { p2p.close() })
    p2p.startTCPServer(port)

    // IPv4 addresses of interfaces that are up and not loopback, announced to discovery probes.
    val addresses = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
    ScanDiscoverServer(PeerAddressInfo(ServerKey(p2p.serverIdentity.key.arr), addresses, port, p2p.relay, p2p.bridgeEnabled)).start()

    // Waits up to 15 s for each peer's handshake, so configured peers connect one after another;
    // failures are logged and the rest still run.
    fun connect(host: String, port: Int) {
        try {
            p2p.waitUntilNodeAuthenticated(p2p.getTCPNode(host, port))
        } catch (e: Exception) {
            log("Cannot connect to $host:$port: ${e.message}")
        }
    }
    ini?.getString("peers")?.split(',', ';', ' ')?.filter { it.isNotBlank() }?.forEach { hp ->
        connect(hp.substringBeforeLast(':').trim(), hp.substringAfterLast(':').trim().toInt())
    }
    // Each peer reported behind a bridge is connected at its first address and port; one without
    // addresses is skipped.
    p2p.bridgeManager.discoverBridgedPeers { info ->
        info.addrList.firstOrNull()?.let { connect(it.hostAddress, info.port) }
    }
    // Joining the current thread never returns, so the process runs until it is stopped.
    Thread.currentThread().join()
}
