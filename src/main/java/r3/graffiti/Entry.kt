/*
 * Pairs a file time and a metadata key with its JSON record.
 */
package r3.graffiti

import org.json.JSONObject
import r3.pke.EncryptedMetaKey

data class Entry(val fileTime: Long, val key: EncryptedMetaKey, val json: JSONObject)
