/*
 * Pairs an encrypted metadata key with its last-modified time.
 */
package r3.graffiti

import r3.pke.EncryptedMetaKey

data class MsgEntry(val key: EncryptedMetaKey, val lastModified: Long)
