/*
 * Pairs a peer key with a virtual port, serialized as the key's own encoding followed by a
 * four-byte int. read restores the two fields in that order.
 */
package r3.graffiti

import r3.io.Writable
import r3.pke.PeerKey
import java.io.DataInputStream
import java.io.DataOutputStream

class BridgePeerEntry(val peerKey: PeerKey, val virtualPort: Int) : Writable
{
	override fun write(dos: DataOutputStream)
	{
		peerKey.write(dos)

		dos.writeInt(virtualPort)
	}

	companion object
	{
		fun read(dis: DataInputStream): BridgePeerEntry
		{
			val peerKey = PeerKey.read(dis)

			val virtualPort = dis.readInt()

			return BridgePeerEntry(peerKey, virtualPort)
		}
	}
}
