/*
 * Holds the type tag string that identifies a pong message.
 */
package r3.graffiti

object PongMessage {
    val type = "pong"
}
