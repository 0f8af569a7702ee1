/*
 * Holds the type tag string that identifies a ping message.
 */
package r3.graffiti

object PingMessage {
    val type = "ping"
}
