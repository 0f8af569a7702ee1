/*
 * Pairs an encrypted meta key with the timestamp used to order it for purging.
 */
package r3.graffiti

import r3.pke.EncryptedMetaKey

data class PurgeOldestHalfOverallMsgEntry(val key: EncryptedMetaKey, val lastModified: Long)
