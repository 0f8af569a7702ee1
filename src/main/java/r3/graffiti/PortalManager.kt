/*
 * Serves this node's Portal to peers and fetches a peer's Portal through request and response
 * messages. Local content comes from one of two sources: a single top-level .pack archive, parsed
 * once and cached until its path, length or modification time changes, or else the visible files
 * of the portal directory tree. A generated default page is used when the tree holds no visible
 * file at all. getLocalPortalMetaList and readLocalPortalChunk resolve in the same order, so a
 * listing and a later chunk read agree on the mode. createPortalPack wraps either those local
 * readers or remote messages in a TCPPack. Incoming requests are served on the content sender, and
 * incoming responses complete the pending request tracker entry with the matching request id.
 */
package r3.graffiti

import java.io.File
import java.io.RandomAccessFile

import r3.content.Content
import r3.content.ContentMeta
import r3.http.resolveFile
import r3.io.consistentPath
import r3.io.debug
import r3.io.getExtension
import r3.io.makeRelativePath
import r3.io.serialize
import r3.io.skipFullBytes
import r3.io.toDataInputStream
import r3.net.tcp.TCPNode
import r3.net.tcp.TCPPack
import r3.net.tcp.TCPPackClient
import r3.pack.BinaryPack
import r3.pke.getName
import r3.source.FileSource
import r3.source.ListWritable

/**
 * Manages the node's Portal content: both serving the local Portal (resolving files/packs
 * into ContentMeta and serving chunks) and fetching a remote node's Portal through
 * request/response messages.
 */
class PortalManager(
    private val p2p: GraffitiP2P,
    private val requestTracker: NodeRequestTracker
) {
	/**
	 * Generates the default portal HTML page for a node that has no custom portal content.
	 * @return Default HTML content bytes
	 */
	private fun generateDefaultPortalHtml(): ByteArray {
		// The page is rebuilt on every call, so the listed size and the bytes later sliced for
		// chunk reads both come from this one function and stay equal.
		val nodeName = p2p.serverIdentity.key.getName()
		val html = """
			<!DOCTYPE html>
			<html lang="en">
			<head>
				<meta charset="UTF-8">
				<meta name="viewport" content="width=device-width, initial-scale=1.0">
				<title>$nodeName — Portal</title>
				<style>
					:root {
						color-scheme: dark light;
					}
					body {
						margin: 0;
						min-height: 100vh;
						display: flex;
						align-items: center;
						justify-content: center;
						font-family: system-ui, -apple-system, sans-serif;
						background: #121614;
						color: #e2e8e4;
						padding: 1.5rem;
						box-sizing: border-box;
					}
					.card {
						max-width: 520px;
						width: 100%;
						background: rgba(255, 255, 255, 0.04);
						border: 1px solid rgba(255, 255, 255, 0.12);
						border-radius: 12px;
						padding: 2rem;
						text-align: center;
						box-shadow: 0 8px 24px rgba(0, 0, 0, 0.35);
					}
					.icon {
						font-size: 3rem;
						margin-bottom: 0.75rem;
					}
					h1 {
						margin: 0 0 0.5rem;
						font-size: 1.4rem;
					}
					p {
						margin: 0.5rem 0;
						line-height: 1.5;
						opacity: 0.82;
						font-size: 0.95rem;
					}
					.hint {
						margin-top: 1.25rem;
						padding: 0.75rem 1rem;
						background: rgba(0, 0, 0, 0.25);
						border-radius: 8px;
						font-size: 0.82rem;
						opacity: 0.7;
					}
				</style>
			</head>
			<body>
				<div class="card">
					<div class="icon">🌐</div>
					<h1>$nodeName's Portal</h1>
					<p>This node has not customized their portal yet.</p>
					<div class="hint">
						To customize your portal, add media files, a <code>.pack</code> archive, or an <code>index.html</code> web app to your node's Portal folder.
					</div>
				</div>
			</body>
			</html>
		""".trimIndent()
		// The size is counted in UTF-8 bytes, not characters, and the emoji and dash take several
		// bytes each.
		return html.toByteArray(Charsets.UTF_8)
	}

	/**
	 * Used only for on-disk reads, after resolveFile has mapped the request path. For example,
	 * portal/a/.git/x is rejected at .git, and portal/a/.env is rejected by the final name check.
	 * If the file is not under the root, the walk runs to the filesystem root and checks every
	 * name on the way.
	 */
	private fun isPortalFileAllowed(file: File): Boolean {
		// Each ancestor is canonicalised before it is compared with this canonical root, so
		// spellings such as a/../b still stop at the root.
		val root = p2p.portalDir.canonicalFile
		var cur: File? = file
		// Walk up from the file to the portal root; reject if any component
		// strictly under root is dot-prefixed. The portal root itself is not checked.
		while (cur != null && cur.canonicalFile != root) {
			if (cur.name.startsWith(".")) return false
			cur = cur.parentFile
		}
		// Reject the file itself if it is a dot-prefixed file
		return file.isFile && !file.name.startsWith(".")
	}

	/**
	 * File-mode cache for a single `.pack` file in the Portal root.
	 * Invalidated on canonical path + length + mtime change.
	 */
	private val packCacheLock = Any()
	/**
	 * The first three fields form the invalidation key. contentByPath is keyed by normalised path,
	 * and metaList is already sorted by name.
	 */
	private data class CachedPortalPack(
		val canonicalPath: String,
		val length: Long,
		val lastModified: Long,
		val metaList: List<ContentMeta>,
		val contentByPath: Map<String, Content>
	)
	/**
	 * Volatile lets the fast path in resolveSingleBinaryPack read without the lock. Every write
	 * happens under packCacheLock.
	 */
	@Volatile private var cachedPortalPack: CachedPortalPack? = null

	/**
	 * Returns a cached parsed portal pack if the portal root contains exactly one
	 * visible `.pack` file at its top level and that file parses as a new-format
	 * BinaryPack archive. Otherwise returns null and the caller will treat
	 * the portal as a plain directory tree.
	 */
	private fun resolveSingleBinaryPack(portalDir: File): CachedPortalPack? {
		// A null from listFiles becomes an empty list and so means directory mode. Dot files are
		// ignored, so a .DS_Store beside the archive still leaves single-pack mode on.
		val topLevelFiles = portalDir.listFiles()?.filter { !it.name.startsWith(".") }.orEmpty()
		// This is null for zero entries and also for two or more. For example, site.pack plus
		// readme.txt switches to directory mode.
		val singleFile = topLevelFiles.singleOrNull()
		if (singleFile == null || !singleFile.isFile || !singleFile.name.endsWith(".pack", ignoreCase = true)) {
			// Not in single-pack mode; clear cache.
			if (cachedPortalPack != null) {
				// Releases the parsed archive while in directory mode.
				synchronized(packCacheLock) { cachedPortalPack = null }
			}
			return null
		}
		val canonicalPath = singleFile.canonicalPath
		val length = singleFile.length()
		val lastModified = singleFile.lastModified()

		// Lock-free fast path: a match on path, length and mtime returns without reparsing, so a
		// rewrite that keeps both length and mtime is not noticed.
		cachedPortalPack?.let { cached ->
			if (cached.canonicalPath == canonicalPath && cached.length == length && cached.lastModified == lastModified) {
				return cached
			}
		}

		// The key is checked again under the lock, so two threads arriving together parse the
		// archive only once.
		return synchronized(packCacheLock) {
			// Re-check under lock in case another thread just populated it.
			cachedPortalPack?.let { cached ->
				if (cached.canonicalPath == canonicalPath && cached.length == length && cached.lastModified == lastModified) {
					return@synchronized cached
				}
			}

			val source = FileSource(singleFile)
			// A .pack file that is not the new format leaves the portal in directory mode, where
			// the archive itself is listed and served as an ordinary file.
			if (!BinaryPack.isNewFormat(source)) {
				cachedPortalPack = null
				return@synchronized null
			}

			val pack = try {
				BinaryPack(source)
			} catch (_: Exception) {
				cachedPortalPack = null
				return@synchronized null
			}

			val contentByPath = mutableMapOf<String, Content>()
			try {
				for (item in pack) {
					// For example, \img\a.png becomes img/a.png. Empty paths are dropped, and when
					// two entries normalise to the same path the later one wins.
					val normalized = item.path.replace('\\', '/').trimStart('/')
					if (normalized.isNotEmpty()) contentByPath[normalized] = item
				}
			} catch (_: Exception) {
				cachedPortalPack = null
				return@synchronized null
			}
			// An archive with no usable entry falls back to directory mode rather than producing
			// an empty listing.
			if (contentByPath.isEmpty()) {
				cachedPortalPack = null
				return@synchronized null
			}

			// The item's own extension is used, falling back to the one in the path when it is
			// empty. Sorting by name keeps the listing order stable between calls.
			val metaList = contentByPath.entries.map { (path, item) ->
				ContentMeta(path, item.ext.ifEmpty { path.getExtension() }, item.length, item.lastModified)
			}.sortedBy { it.name }

			val cached = CachedPortalPack(canonicalPath, length, lastModified, metaList, contentByPath)
			cachedPortalPack = cached
			cached
		}
	}

	// ----------------------------------------------------------------
	// Local Portal Pack Server (for .pack files / portal root browsing)
	// ----------------------------------------------------------------

	/**
	 * Lists the local Portal content: the entries of a single `.pack` file in the portal root,
	 * or every visible file inside the Portal directory with its path relative to the root.
	 * Dot-prefixed files (e.g. .DS_Store) and dot-prefixed sub-folders are excluded.
	 * @return List of ContentMeta objects representing local Portal files
	 */
	fun getLocalPortalMetaList(): List<ContentMeta> {
		// The directory is created when missing, so the walk below and later reads find an
		// existing directory.
		val portalDir = p2p.portalDir
		if (!portalDir.exists()) portalDir.mkdirs()

		// 1. If exactly ONE .pack file in the portal, serve its contents (cached after first parse)
		resolveSingleBinaryPack(portalDir)?.let { return it.metaList }

		// 2. On-disk directly as file paths
		val files = portalDir.walkTopDown()
			.onEnter { dir ->
				// Prune dot-folders entirely: don't enter, don't list, don't recurse.
				dir == portalDir || !dir.name.startsWith(".")
			}
			.filter { it.isFile && !it.name.startsWith(".") }
			.toList()

		// Yields a single index.html entry. Its timestamp is the current time, so it changes on
		// every listing.
		if (files.isEmpty()) {
			// If portal is completely empty, generate a default home screen
			val defaultBytes = generateDefaultPortalHtml()
			return listOf(ContentMeta("index.html", "html", defaultBytes.size.toLong(), System.currentTimeMillis()))
		}

		// When a file's path begins with the root's, the remainder becomes its name; otherwise
		// makeRelativePath computes it.
		val rootPathStr = portalDir.consistentPath()
		return files.map { f ->
			val nameStr = f.consistentPath()
			// strip the root prefix
			val relPath = if (nameStr.startsWith(rootPathStr)) {
				nameStr.substring(rootPathStr.length)
			} else {
				portalDir.makeRelativePath(f)
			}
			ContentMeta(
				relPath,
				f.name.getExtension(),
				f.length(),
				f.lastModified()
			)
		}.sortedBy { it.name }
	}

	/**
	 * Reads a chunk from a local Portal file (or from the single `.pack` archive in the portal root).
	 * Works on a random-access basis so large files are NOT buffered fully in memory.
	 * @param path Relative path of the file in the portal
	 * @param pos Start offset in the file
	 * @param maxLength Maximum bytes to read
	 * @return Byte array containing the read chunk, or null if file not found
	 */
	fun readLocalPortalChunk(path: String, pos: Long, maxLength: Int): ByteArray? {
		// Returns an empty array, not null, so a chunk request reports status 0 with no body
		// rather than not found.
		if (pos < 0 || maxLength <= 0) return ByteArray(0)
		// Caps each chunk. For example, a maxLength of 1000000 reads at most 65536 bytes.
		val limit = maxLength.coerceIn(1, 65536)

		val portalDir = p2p.portalDir
		if (!portalDir.exists()) portalDir.mkdirs()

		// Always normalise the incoming path to forward slashes
		val normalizedPath = path.replace('\\', '/').trimStart('/')

		// 1. Resolve single .pack file (the cache supplies the Content reference)
		val cached = resolveSingleBinaryPack(portalDir)
		if (cached != null) {
			// Looks up the normalised path first, then the raw one. A miss returns null and
			// becomes status 1 for a remote requester.
			val item = cached.contentByPath[normalizedPath] ?: cached.contentByPath[path] ?: return null

			if (pos >= item.length) return ByteArray(0)
			// Example: an entry of 100000 bytes with pos 90000 gives toRead 10000. The result fits
			// in an Int because it never exceeds limit.
			val toRead = minOf(limit.toLong(), item.length - pos).toInt()
			val buffer = ByteArray(toRead)
			// The entry stream is read from the start, so pos bytes are skipped first and the cost
			// grows with the offset.
			item.createInputStream().use { fis ->
				if (pos > 0) {
					skipFullBytes(fis, pos)
				}
				var readTotal = 0
				// Loops because a single read may return fewer bytes. An early end trims the
				// buffer to what was actually read.
				while (readTotal < toRead) {
					val r = fis.read(buffer, readTotal, toRead - readTotal)
					if (r <= 0) break
					readTotal += r
				}
				return if (readTotal == toRead) buffer else buffer.copyOf(readTotal)
			}
		}

		// 2. Direct on-disk file read (RandomAccessFile.seek avoids loading whole file)
		val resolved: File = try {
			// A path that resolveFile rejects by throwing is treated as not found.
			resolveFile(portalDir, normalizedPath)
		} catch (e: Exception) {
			return null
		}
		// Hidden files and paths through dot folders fall through to the fallback, which returns
		// null whenever the portal has any visible file.
		if (resolved.exists() && isPortalFileAllowed(resolved)) {
			val fileLen = resolved.length()
			if (pos >= fileLen) return ByteArray(0)
			val toRead = minOf(limit.toLong(), fileLen - pos).toInt()
			val buffer = ByteArray(toRead)
			// Seeking skips the preceding bytes without reading them.
			RandomAccessFile(resolved, "r").use { raf ->
				raf.seek(pos)
				var readTotal = 0
				while (readTotal < toRead) {
					val r = raf.read(buffer, readTotal, toRead - readTotal)
					if (r <= 0) break
					readTotal += r
				}
				return if (readTotal == toRead) buffer else buffer.copyOf(readTotal)
			}
		}

		// 3. Fallback: if path is index.html (or empty) and portal is empty, serve generated default content
		val portalFiles = portalDir.walkTopDown()
			.onEnter { dir -> dir == portalDir || !dir.name.startsWith(".") }
			.any { it.isFile && !it.name.startsWith(".") }
		// Uses the same pruning rules as getLocalPortalMetaList, so the default page is readable
		// exactly when it is the one listed entry.
		if (!portalFiles) {
			if (normalizedPath.equals("index.html", ignoreCase = true) || normalizedPath.isEmpty()) {
				val defaultBytes = generateDefaultPortalHtml()
				if (pos >= defaultBytes.size) return ByteArray(0)
				// pos plus limit is computed as a Long. Example: a 2000-byte page with pos 0 and
				// limit 65536 gives end 2000, the whole page in one chunk.
				val end = minOf(defaultBytes.size.toLong(), pos + limit).toInt()
				return defaultBytes.copyOfRange(pos.toInt(), end)
			}
		}

		return null
	}

	// ----------------------------------------------------------------
	// Node Portal Client
	// ----------------------------------------------------------------

	/**
	 * Creates a TCPPack bound to a node's Portal.
	 *
	 * If [node] is null, the pack reads the local Portal from disk.
	 * If [node] is a remote connection, the pack fetches files from that node
	 * via PortalList / PortalChunk request/response messages.
	 *
	 * @param node      The remote node to fetch Portal content from, or null for local Portal.
	 * @return A TCPPack backed by a local or remote TCPPackClient.
	 */
	fun createPortalPack(node: TCPNode? = null): TCPPack {
		if (node == null) {
			// Local portal — serve from disk
			return TCPPack(object : TCPPackClient {
				// A null from readLocalPortalChunk becomes an empty array, so a local reader
				// cannot tell not found from end of content.
				override fun listContent() = getLocalPortalMetaList()

				override fun readChunk(path: String, pos: Long, maxLength: Int): ByteArray {
					return readLocalPortalChunk(path, pos, maxLength) ?: ByteArray(0)
				}
			})
		} else {
			// Remote node — fetch via P2P messages
			return TCPPack(object : TCPPackClient {
				override fun listContent(): List<ContentMeta> {
					// Returns an empty list without sending anything when the node never
					// authenticates.
					if (!p2p.waitUntilNodeAuthenticated(node)) return emptyList()
					// The send callback receives the request id that handleListResponse later
					// passes to complete. An empty list is given as the default value, and
					// failures are only logged.
					return requestTracker.request(
						node,
						15_000L,
						emptyList(),
						{ e -> p2p.logNodeError(node, "Portal listContent timed out or failed: ${e.message}") },
						{ reqId ->
							node.sendPriority(PortalListRequestMessage(reqId).serialize())
						}
					)
				}

				override fun readChunk(path: String, pos: Long, maxLength: Int): ByteArray {
					if (!p2p.waitUntilNodeAuthenticated(node)) return ByteArray(0)
					// maxLength is clamped to the same 1..65536 range the serving side applies.
					return requestTracker.request(
						node,
						15_000L,
						ByteArray(0),
						{ e -> p2p.logNodeError(node, "Portal readChunk ($path @ $pos) timed out or failed: ${e.message}") },
						{ reqId ->
							node.sendPriority(PortalChunkRequestMessage(reqId, path, pos, maxLength.coerceIn(1, 65536)).serialize())
						}
					)
				}
			})
		}
	}

	// ----------------------------------------------------------------
	// Portal Message Handlers
	// ----------------------------------------------------------------

	/**
	 * Handles an incoming PortalListRequest from a peer.
	 * Runs on the content sender.
	 * @param node The node that sent the request
	 * @param rawHead Serialized request header data
	 */
	fun handleListRequest(node: TCPNode, rawHead: ByteArray) {
		// The header is parsed on the calling thread. Walking the directory and sending the
		// response happen on the content sender.
		val req = PortalListRequestMessage.read(rawHead.toDataInputStream())
		p2p.runOnContentSender {
			try {
				val metaList = getLocalPortalMetaList()
				// The header carries the request id, and the body carries the serialised metadata
				// list.
				node.send(
					PortalListResponseMessage(req.requestId).serialize(),
					ListWritable(metaList).serialize()
				)
				debug("Served PortalListResponse (${metaList.size} items) to ${node.remoteAddress}")
			} catch (e: Exception) {
				p2p.logNodeError(node, "Error serving PortalListRequest: ${e.message}")
			}
		}
	}

	/**
	 * Handles an incoming PortalListResponse, completing the pending request.
	 * @param node The node that sent the response
	 * @param rawHead Serialized response header data
	 * @param file Temporary file containing the response body, if any
	 */
	fun handleListResponse(node: TCPNode, rawHead: ByteArray, file: File?) {
		val resp = PortalListResponseMessage.read(rawHead.toDataInputStream())
		// A missing body file or a read failure still completes the request, with an empty list,
		// so the waiting caller is released.
		val list: List<ContentMeta> = if (file != null && file.exists()) {
			try {
				file.toDataInputStream().use { dis ->
					ListWritable.read(dis, ContentMeta::read).list
				}
			} catch (e: Exception) {
				p2p.logNodeError(node, "Failed to read PortalListResponse body: ${e.message}")
				emptyList()
			}
		} else {
			emptyList()
		}
		// Completion is by request id alone; the sending node is not compared here.
		requestTracker.complete(resp.requestId, list)
	}

	/**
	 * Handles an incoming PortalChunkRequest from a peer.
	 * Runs on the content sender.
	 * Response status: 0 = found, 1 = not found, 2 = error.
	 * @param node The node that sent the request
	 * @param rawHead Serialized request header data
	 */
	fun handleChunkRequest(node: TCPNode, rawHead: ByteArray) {
		val req = PortalChunkRequestMessage.read(rawHead.toDataInputStream())
		p2p.runOnContentSender {
			try {
				val chunk = readLocalPortalChunk(req.path, req.pos, req.maxLength)
				// Status mapping: data goes out as status 0 with a body, an empty read as status 0
				// with only a header, and null as status 1.
				if (chunk != null) {
					if (chunk.isNotEmpty()) {
						node.send(
							PortalChunkResponseMessage(req.requestId, PortalChunkResponseMessage.STATUS_OK).serialize(),
							chunk
						)
					} else {
						node.sendPriority(
							PortalChunkResponseMessage(req.requestId, PortalChunkResponseMessage.STATUS_OK).serialize()
						)
					}
				} else {
					node.sendPriority(
						PortalChunkResponseMessage(req.requestId, PortalChunkResponseMessage.STATUS_NOT_FOUND).serialize()
					)
				}
			} catch (e: Exception) {
				p2p.logNodeError(node, "Error serving PortalChunkRequest (${req.path} @ ${req.pos}): ${e.message}")
				// If reporting status 2 itself fails, that failure is swallowed, leaving the
				// requester to its own timeout.
				try {
					node.sendPriority(
						PortalChunkResponseMessage(req.requestId, PortalChunkResponseMessage.STATUS_ERROR).serialize()
					)
				} catch (ignored: Exception) {}
			}
		}
	}

	/**
	 * Handles an incoming PortalChunkResponse, completing the pending request.
	 * @param rawHead Serialized response header data
	 * @param file Temporary file containing the response body, if any
	 */
	fun handleChunkResponse(rawHead: ByteArray, file: File?) {
		val resp = PortalChunkResponseMessage.read(rawHead.toDataInputStream())
		// Only status 0 with an existing body file yields data. End of content, not found and
		// error all reach the requester as an empty array.
		val data: ByteArray = if (resp.status == PortalChunkResponseMessage.STATUS_OK && file != null && file.exists()) {
			try {
				file.readBytes()
			} catch (e: Exception) {
				ByteArray(0)
			}
		} else {
			ByteArray(0)
		}
		// The request id from the header selects the pending request tracker entry that receives
		// this data.
		requestTracker.complete(resp.requestId, data)
	}
}
