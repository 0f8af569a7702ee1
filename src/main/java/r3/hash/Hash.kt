/*
 * SHA-256 of a byte array, and URL-safe Base64 (no padding) for text forms of hashes and keys.
 */
package r3.hash

import java.security.MessageDigest
import java.util.Base64

fun ByteArray.hash256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

fun toUBase64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

fun fromUBase64(str: String): ByteArray = Base64.getUrlDecoder().decode(str)
