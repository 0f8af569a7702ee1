/*
 * Pairs a curve point with key bytes, destructurable as (my, key).
 */
package r3.pke

import java.security.spec.ECPoint

/** A public ECDH key with the combined shared contact secret calculated from that key. */
class SharedKey(val my:ECPoint, val key: ByteArray) {
	operator fun component1() = my
	operator fun component2() = key
}
