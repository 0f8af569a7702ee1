/*
 * Wraps a metadata record as a standalone message: the type string "metaonly" followed by the
 * record's serialization. The read function rejects any other type with IllegalStateException
 * before parsing the record.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class EncryptedMetaMessage(
    val eMeta: EncryptedContentMetaData,
) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        eMeta.write(dos)
    }

    companion object {
        const val type: String = "metaonly"

        fun read(dis: DataInputStream): EncryptedMetaMessage {
            val type = StringWritable.read(dis).str
            check(type == EncryptedMetaMessage.type) { "Invalid message type: $type" }
            val eMeta = EncryptedContentMetaData.read(dis)
            return EncryptedMetaMessage(eMeta)
        }
    }
}
