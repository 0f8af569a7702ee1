/*
 * SHA-256 of bytes or of a whole Source, read as a stream.
 */
package r3.key

import java.security.MessageDigest

import r3.hash.hash256
import r3.source.Source

fun hash256(bytes: ByteArray): ByteArray = bytes.hash256()

fun hash256(source: Source): ByteArray {
    val md = MessageDigest.getInstance("SHA-256")
    source.createInputStream().use { istream ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = istream.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    return md.digest()
}
