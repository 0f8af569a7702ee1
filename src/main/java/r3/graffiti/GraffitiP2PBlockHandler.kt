/*
 * Wraps receiver's createFileStreamForHeader as a function from a node and header bytes to a file
 * stream.
 */
package r3.graffiti

import r3.net.tcp.TCPFileStream
import r3.net.tcp.TCPNode

internal class GraffitiP2PBlockHandler(val receiver: GraffitiP2P) : Function2<TCPNode, ByteArray, TCPFileStream> by receiver::createFileStreamForHeader
