/*
 * Starts a daemon thread running the block.
 */
package r3.thread

import kotlin.concurrent.thread

fun pthread(block: () -> Unit): Thread = thread(isDaemon = true, block = block)
