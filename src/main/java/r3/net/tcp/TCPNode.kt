/*
 * Wraps one socket in a reader thread and a writer thread that share a bounded outbound deque, so
 * callers never write to the socket themselves. Send calls wrap data in TCPBlocks under a random
 * non-negative id, encrypt them with txCipher under txLock and queue them; the writer thread
 * writes them and batches flushes. The reader decrypts incoming blocks with rxCipher, passes ids
 * of -2 or lower to bridgeBlockInterceptor and all others to blockHandler. Handshake blocks go out
 * unencrypted and stop priority sends from jumping ahead of them until they are written. close()
 * clears the queue and queues an id -1 end block that stops the writer.
 */
package r3.net.tcp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import r3.io.Writable
import r3.io.closeAll
import r3.io.isNormalSocketClose
import r3.io.log
import r3.io.readMaxBytes
import r3.io.serialize
import r3.source.Source
import r3.thread.pthread
import r3.util.srnd

/**
 * Wrapper intended to buffer the net connections
 * by using a deque and 2 threads.
 */
open class TCPNode protected constructor(
	private val socket: Socket?,
	val blockHandler: BlockHandler,
	open val remoteAddress: InetSocketAddress,
	open val remotePort: Int = remoteAddress.port
) : Closeable {
	
	/**
	 * isHandshake makes the writer flush the block at once and decrement pendingHandshakeBlocks
	 * after writing it.
	 */
	private class OutboundEntry(val block: TCPBlock, val isHandshake: Boolean = false)

	/**
	 * Holds at most 100 entries; when full, offer fails and enqueueBlock falls back to timed
	 * retries.
	 */
	private val outDeque = LinkedBlockingDeque<OutboundEntry>(100)
	/**
	 * Null when the protected constructor gets a null socket; then no threads start and isClosed
	 * depends only on closeRequested.
	 */
	private val dis = socket?.let {
		DataInputStream(BufferedInputStream(it.getInputStream(), 512 * 1024))
	}
	private val dos = socket?.let {
		DataOutputStream(BufferedOutputStream(it.getOutputStream(), 512 * 1024))
	}
	/**
	 * Held while choosing the cipher and queueing, so blocks queued after txCipher is set are
	 * encrypted and sit behind the handshake response.
	 */
	protected val txLock = Object()
	/**
	 * Counts handshake entries queued but not yet written; while above zero, priority sends go to
	 * the back of the deque instead of the front.
	 */
	private val pendingHandshakeBlocks = AtomicInteger(0)
	@Volatile var txCipher: TransportCipher? = null
	@Volatile var rxCipher: TransportCipher? = null
	@Volatile protected var closeRequested = false
	val connectedAtMs: Long = System.currentTimeMillis()
	@Volatile var lastActivityMs: Long = connectedAtMs
		protected set
	@Volatile var lastWriteMs: Long = connectedAtMs
		protected set

	/**
	 * Receives every block with id -2 or lower instead of blockHandler; when null such blocks are
	 * dropped.
	 */
	@Volatile var bridgeBlockInterceptor: ((TCPNode, TCPBlock) -> Unit)? = null

	private val activeSendStreams = AtomicInteger(0)
	@Volatile var onTransferStateChanged: ((Boolean) -> Unit)? = null
	@Volatile var onClose: (() -> Unit)? = null

	/**
	 * Generic node. If you need to send large files or raw byte arrays
	 * as in having blocks with more than 1 entry use [TCPBlockHandler] instead.
	 *
	 * @param socket standard socket
	 * @param blockHandler handler for the received blocks.
	 */
	constructor(socket: Socket, blockHandler: BlockHandler = SimpleBlockHandler()
	) : this(socket, blockHandler, socket.remoteSocketAddress as InetSocketAddress)

	/**
	 * Specialized node which limits block types.
	 * If a protocol requires weird file types beyond blocks
	 * [TCPBlock] use [TCPBlockHandler] instead.
	 *
	 * @param socket standard socket
	 * @param contentHandler additional handler. Is called syncronously
	 * when receiving a block has been fully deserialized.
	 */
	constructor(
		socket: Socket,
		contentHandler: (TCPNode, ByteArray, ByteArray?)->Unit
	) : this(socket, SimpleBlockHandler(
		contentHandler = contentHandler
	))
	
	/**
	 * Special node type which writes the raw bytes into a named temporary file.
	 *
	 * @param socket standard socket
	 * @param tempDir directory for temporary files
	 * @param contentHandler additional handler which is called
	 * when a writing a file to the disk has finished.
	 */
	constructor(
		socket: Socket,
		tempDir: File,
		contentHandler: (TCPNode, ByteArray, File?)->Unit
	) : this(socket, TCPBlockHandler(
		tempDir,
		contentHandler = contentHandler
	))

	/**
	 * The threads start only when a socket and both streams exist.
	 */
	init{
		if(socket != null && dis != null && dos != null) {
			// Set TCP options for better performance
			try {
				socket.tcpNoDelay = true // Disable Nagle's algorithm for lower latency
				socket.keepAlive = true  // Ensure dead connections are detected
			} catch (e: Exception) {
				log("TCPNode: Failed to set socket options: $e")
			}

			// Reading
			pthread {
				try {
					while (!Thread.currentThread().isInterrupted) {
						// rxCipher is read once per block, so a cipher set by another thread
						// applies from the next block on.
						val rawBlock = TCPBlock.read(dis)
						val cipher = rxCipher
						val block = if (cipher != null) {
							TCPBlock(
								rawBlock.id,
								cipher.decrypt(rawBlock.id, rawBlock.last, rawBlock.data),
								rawBlock.last
							)
						} else {
							rawBlock
						}
						lastActivityMs = System.currentTimeMillis()
						// Ids made by the send methods are masked non-negative and -1 is the end
						// marker, so ids of -2 or lower are kept for bridged traffic.
						if (block.id <= TCPBlock.BRIDGE_TO_PEER_ID) {
							bridgeBlockInterceptor?.invoke(this, block)
							continue
						}
						blockHandler.handle(this, block)
					}
				} catch (t: Throwable) {
					if (!isNormalSocketClose(t, socket)) {
						log("TCPNode readThread: $t for $this")
					}
				} finally {
					// Any exit, including the socket closing, runs close(), which also stops the
					// writer through the end block.
					close()
				}
			}

			// Writing thread.
			pthread {
				try {
					var batchStartTime = System.nanoTime()
					var batchBytes = 0L

					while (!Thread.currentThread().isInterrupted) {
						val entry = outDeque.take() // Blocks until new data is present
						val block = entry.block
						// close() clears the deque before queueing this marker, so the flush only
						// pushes bytes already written.
						if (block.id == TCPBlock.CLOSE_SENTINEL_ID) {
							dos.flush()
							break
						}

						block.write(dos)
						lastWriteMs = System.currentTimeMillis()

						// Flushing here puts the handshake on the wire at once; the decrement then
						// lets priority blocks be put at the front again.
						if (entry.isHandshake) {
							dos.flush()
							pendingHandshakeBlocks.decrementAndGet()
						}

						batchBytes += block.data.size

						// Flush if the deque is empty (no backlog), the end of a stream is reached
						// or the batch reached 4 MiB
						val shouldFlush = outDeque.isEmpty() || block.last || batchBytes >= 4 * 1024 * 1024

						if (shouldFlush) {
							dos.flush()
							// Example: a 2 MiB batch taking 100 ms pauses 15 ms; one taking 400 ms
							// gives 60, clamped to 50.
							val batchTimeMs = (System.nanoTime() - batchStartTime) / 1_000_000

							// After a large batch, pause briefly before sending more data.
							if (batchBytes >= 1024 * 1024 && batchTimeMs > 5) {
								// Scale the pause based on how long the batch took (approx 15%)
								val pauseMs = (batchTimeMs * 0.15).toLong().coerceIn(5, 50)
								try {
									Thread.sleep(pauseMs)
								} catch (e: InterruptedException) {
									break
								}
							}

							batchStartTime = System.nanoTime()
							batchBytes = 0L
						}
					}
				} catch (t: Throwable) {
					if( !isNormalSocketClose(t, socket) ){
							log("TCPNode writeThread: $t for $this")
					}
				} finally {
					close()
				}
			}
		}
	}

	/**
	 * Sends a single-block message with the given header.
	 */
	fun send(header: ByteArray){
		if( closeRequested ) return
		// Masking off the sign bit keeps ids in 0..Long.MAX_VALUE, clear of the end marker and the
		// bridge range.
		val id = srnd.nextLong() and Long.MAX_VALUE
		val block = TCPBlock(id, header, true)
		send(block)
	}

	/**
	 * Enqueue a single-block message ahead of existing backlog.
	 */
	fun sendPriority(header: ByteArray){
		if( closeRequested ) return
		val id = srnd.nextLong() and Long.MAX_VALUE
		val block = TCPBlock(id, header, true)
		sendPriority(block)
	}

	/**
	 * Writes the given header and file to the socket's stream.
	 *
	 * @param header
	 * @param file
	 */
	fun send(header: ByteArray, file: File){
		if( closeRequested ) return
		// The file stream is closed when send returns or throws.
		BufferedInputStream(file.inputStream(), 512 * 1024).use { istream ->
			send(header, istream)
		}
	}

	/**
	 * @see [send(ByteArray, File)]
	 */
	fun send(header: ByteArray, arr: ByteArray){
		if( closeRequested ) return
		arr.inputStream().use { istream ->
			send(header, istream)
		}
	}

	/**
	 * @see [send(ByteArray, ByteArray)]
	 */
	fun send(header: ByteArray, writable: Writable){
		if( closeRequested ) return
		// The whole object is serialized into memory before streaming.
		send(header, writable.serialize())
	}

	/**
	 * @see [send(ByteArray, File)]
	 */
	fun send(header: ByteArray, source: Source){
		if( closeRequested ) return
		source.createInputStream().buffered(512 * 1024).use { istream ->
			send(header, istream)
		}
	}

	/**
	 * Sends a stream into the provided TCPNode
	 *
	 * @param header
	 * @param istream
	 */
	fun send(
		header: ByteArray,
		istream: InputStream
	){
		// A stream goes out as a header block with last=false, then 64 KiB chunks under the same
		// id. If each read fills the buffer until the end, 150000 bytes go as 65536, 65536, then
		// 18928 with last=true. If the node closes mid-stream, the loop stops without a last
		// block.
		if( closeRequested ) return
		// The counter rises before the header and falls in finally, so onTransferStateChanged sees
		// the start and end of every stream, even one that fails.
		activeSendStreams.incrementAndGet()
		notifyTransferState()
		try {
			val streamId = srnd.nextLong() and Long.MAX_VALUE
			send(TCPBlock(streamId, header, false))
			val arr = ByteArray(TCPBlock.MAXBLOCKSIZE)
			var last = false

			while( !last && !isClosed ) {
				val read = istream.readMaxBytes(arr)

				// Keeping track if this is the end block or not.
				last = read < arr.size

				// The buffer is reused by the next read while queued blocks wait for the writer
				// thread, so each block needs its own copy.
				send(TCPBlock(streamId, arr.copyOf(read), last))
			}
		} finally {
			activeSendStreams.decrementAndGet()
			notifyTransferState()
		}
	}
	
	/**
	 * Enqueues a handshake block without applying the transport cipher.
	 */
	open fun sendPlaintext(header: ByteArray) {
		// The block skips txCipher; the writer flushes it as soon as it is written.
		if (isClosed) return
		val id = srnd.nextLong() and Long.MAX_VALUE
		val block = TCPBlock(id, header, true)
		synchronized(txLock) {
			if (isClosed) return
			pendingHandshakeBlocks.incrementAndGet()
			// No waiting here: if the queue is full the connection is closed instead.
			if (!outDeque.offer(OutboundEntry(block, isHandshake = true))) {
				pendingHandshakeBlocks.decrementAndGet()
				log("TCPNode: Failed to enqueue handshake block on $this")
				close()
			}
		}
	}

	/**
	 * Enqueue a handshake response and enable the TX cipher synchronously under txLock
	 * to guarantee the response block and TX-cipher activation are atomic.
	 */
	open fun sendHandshakeResponseAndEnableTx(header: ByteArray, sendCipher: TransportCipher) {
		if (isClosed) return
		val id = srnd.nextLong() and Long.MAX_VALUE
		val block = TCPBlock(id, header, true)
		synchronized(txLock) {
			if (isClosed) return
			pendingHandshakeBlocks.incrementAndGet()
			if (!outDeque.offer(OutboundEntry(block, isHandshake = true))) {
				pendingHandshakeBlocks.decrementAndGet()
				log("TCPNode: Failed to enqueue handshake response on $this")
				close()
				return
			}
			// Set only after the plaintext response is queued, inside the same lock, so every
			// later enqueueBlock encrypts and queues behind it.
			txCipher = sendCipher
		}
	}

	/**
	 * Encrypts and tries one immediate offer under txLock; if the deque is full it retries the
	 * same encrypted entry outside the lock in waits of up to 200 ms. Returns false if the node
	 * closes, the deadline passes or the writer stalls.
	 */
	private fun enqueueBlock(
		block: TCPBlock,
		priority: Boolean,
		timeoutMs: Long? = null,
	): Boolean {
		if (isClosed) return false
		val ejectedEntry = synchronized(txLock) {
			if (isClosed) return false
			val cipher = txCipher
			val wireBlock = if (cipher != null) {
				TCPBlock(block.id, cipher.encrypt(block.id, block.last, block.data), block.last)
			} else {
				block
			}
			val entry = OutboundEntry(wireBlock)
			// Priority entries go to the front unless a handshake is still queued.
			val offered = if (priority && pendingHandshakeBlocks.get() == 0) {
				outDeque.offerFirst(entry)
			} else {
				outDeque.offer(entry)
			}
			if (offered) return true
			entry
		}
		// Retries run outside txLock, so a retried block may land behind blocks queued after it.
		val deadline = timeoutMs?.let { System.currentTimeMillis() + it }
		while (!isClosed) {
			// Example: with a 5000 ms timeout, waits are 200 ms until under 200 ms remain, then
			// that remainder, but never below 1 ms.
			val waitSlice = deadline?.let { end ->
				(end - System.currentTimeMillis()).coerceIn(1L, 200L)
			} ?: 200L
			if (if (priority && pendingHandshakeBlocks.get() == 0) {
					outDeque.offerFirst(ejectedEntry, waitSlice, TimeUnit.MILLISECONDS)
				} else {
					outDeque.offer(ejectedEntry, waitSlice, TimeUnit.MILLISECONDS)
				}
			) {
				return true
			}
			if (deadline != null && System.currentTimeMillis() >= deadline) return false
			// Without a timeout the call keeps waiting while the writer makes progress, and closes
			// the node once nothing has been written for 30 s.
			if (deadline == null && System.currentTimeMillis() - lastWriteMs > 30_000L) {
				log("TCPNode: ${if (priority) "Priority write" else "Write"} queue stalled for >30s on $this, closing connection")
				close()
				return false
			}
		}
		return false
	}
	
	open fun send(block: TCPBlock) {
		enqueueBlock(block, priority = false)
	}

	open fun sendPriority(block: TCPBlock) {
		enqueueBlock(block, priority = true)
	}

	/**
	 * Unlike send, returns false once the timeout passes instead of waiting on and closing the
	 * node after a 30 s stall.
	 */
	fun offerBridgeBlock(block: TCPBlock, guarantee: Boolean, timeoutMs: Long = 5_000L): Boolean =
		enqueueBlock(block, guarantee, timeoutMs)

	// Prefer using close(),
	// instead of this function.
	open fun forceClose(){
		// Has no closeRequested guard, so each direct call notifies blockHandler again.
		blockHandler.onNodeClosed(this)
		if (socket != null && dos != null && dis != null) {
			closeAll(dos, dis, socket)
		}
	}

	/**
	 * Requests closing: runs [onClose] once, queues the end block
	 * for the writing thread and closes the streams and socket.
	 */
	override fun close(){
		// Later calls return at once, so the reader's and writer's finally blocks can both call
		// close().
		if (closeRequested) return
		closeRequested = true
		// The callback is cleared before it runs so this path runs it at most once; its exceptions
		// are swallowed so shutdown goes on.
		val cb = onClose
		onClose = null
		try { cb?.invoke() } catch (e: Exception) {}
		
		// Empty the deque so no old blocks get sent
		outDeque.clear()
		// Closing block
		outDeque.offer(OutboundEntry(TCPBlock(
			TCPBlock.CLOSE_SENTINEL_ID, ByteArray(0), true
		)))
		// Closing the socket also ends the reader's blocking read, whose close() call then returns
		// early.
		forceClose() // Must be called.
	}

	/**
	 * Return whether this port is closed or not.
	 */
	open val isClosed: Boolean
		get() {
			// Without a socket only the flag counts.
			val s = socket ?: return closeRequested
			return closeRequested || s.isClosed || !s.isConnected || s.isInputShutdown || s.isOutputShutdown
		}
	
	override fun toString(): String {
		// remotePort may differ from the address's port when the protected constructor is given
		// one.
		return "Node ${remoteAddress.address.hostAddress}:$remotePort"
	}

	/**
	 * Number of active outbound send streams.
	 */
	fun getActiveSendStreamsCount(): Int = activeSendStreams.get()

	/**
	 * Number of active inbound receive streams.
	 */
	fun getActiveReceiveStreams(): Int = blockHandler.activeStreamsCount(this)

	/**
	 * Whether any outbound send streams are currently active.
	 */
	val isSending: Boolean
		get() = activeSendStreams.get() > 0

	/**
	 * Whether any inbound receive streams are currently active.
	 */
	val isReceiving: Boolean
		get() = blockHandler.activeStreamsCount(this) > 0
		
	/**
	 * Whether any transfer (send or receive) is currently active.
	 */
	val isTransferring: Boolean
		get() = isSending || isReceiving

	/**
	 * Called when a send stream starts and ends; reports whether sends or inbound streams counted
	 * by blockHandler are active.
	 */
	internal fun notifyTransferState() {
		val active = isTransferring
		try { onTransferStateChanged?.invoke(active) } catch (e: Exception) {
			// Ignore, callback errors must not break the transfer
		}
	}
}
