/*
 * Holds a 32-byte symmetric secret: a master password, a sub-key derived from one, or the key of
 * an encrypted stream.
 */
package r3.pke

class Password256(val arr: ByteArray)
