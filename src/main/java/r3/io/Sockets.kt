/*
 * Tells whether an error ending a socket's read or write loop is just the connection closing.
 */
package r3.io

import java.io.EOFException
import java.net.Socket
import java.net.SocketException

/**
 * True when the peer ended the stream, the thread was interrupted, or a socket error came while
 * (or because) the socket was closed or reset.
 */
fun isNormalSocketClose(t: Throwable, socket: Socket?): Boolean =
    t is EOFException || t is InterruptedException ||
        (t is SocketException && (socket?.isClosed == true ||
            t.message?.let { it.contains("closed", true) || it.contains("reset", true) } == true))
