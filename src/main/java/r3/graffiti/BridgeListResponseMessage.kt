/*
 * Replies to a bridge list request: it writes the type tag, then the request id being answered,
 * then the peer entries through ListWritable. read decodes them in the same order.
 */
package r3.graffiti

import r3.io.Writable
import r3.source.ListWritable
import r3.source.StringWritable
import java.io.DataInputStream
import java.io.DataOutputStream

class BridgeListResponseMessage(val requestId: Long, val entries: List<BridgePeerEntry>) : Writable
{
	override fun write(dos: DataOutputStream)
	{
		StringWritable(type).write(dos)
		dos.writeLong(requestId)
		ListWritable(entries).write(dos)
	}

	companion object
	{
		const val type = "bridgelistresponse"

		fun read(dis: DataInputStream): BridgeListResponseMessage
		{
			val type = StringWritable.read(dis).str
			check(type == BridgeListResponseMessage.type) { "Invalid message type: $type" }

			val requestId = dis.readLong()
			// Each element is decoded with BridgePeerEntry.read, so the entries must have been
			// written by BridgePeerEntry.write.
			val entries = ListWritable.read(dis, BridgePeerEntry::read).list

			return BridgeListResponseMessage(requestId, entries)
		}
	}
}
