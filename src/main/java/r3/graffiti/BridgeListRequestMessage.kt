/*
 * Serializes a bridge list request as a type tag followed by the request id, and read expects
 * exactly that order.
 */
package r3.graffiti

import r3.io.Writable
import r3.source.StringWritable
import java.io.DataInputStream
import java.io.DataOutputStream

class BridgeListRequestMessage(val requestId: Long) : Writable
{
	override fun write(dos: DataOutputStream)
	{
		StringWritable(type).write(dos)
		dos.writeLong(requestId)
	}

	companion object
	{
		const val type = "bridgelistrequest"

		fun read(dis: DataInputStream): BridgeListRequestMessage
		{
			val type = StringWritable.read(dis).str
			// Any other tag throws IllegalStateException before the id is consumed, so a stream
			// holding a different message is never partly misread as this one.
			check(type == BridgeListRequestMessage.type) { "Invalid message type: $type" }

			val requestId = dis.readLong()

			return BridgeListRequestMessage(requestId)
		}
	}
}
