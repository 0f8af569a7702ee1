/*
 * Holds a curve point as three coordinates; zero z marks infinity.
 */
package r3.pke

import java.math.BigInteger

internal data class JacobianPoint(val x: BigInteger, val y: BigInteger, val z: BigInteger) {
	val isInfinity get() = z.signum() == 0
}
