/*
 * The one SecureRandom shared by the whole program.
 */
package r3.util

import java.security.SecureRandom

class R3SecureRandom : SecureRandom() {
    fun getByteArray(n: Int): ByteArray = ByteArray(n).also { nextBytes(it) }
}

val srnd = R3SecureRandom()
