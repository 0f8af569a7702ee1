/*
 * Holds a peer's server key, its address list, port and relay/bridge flags, and converts them to
 * and from a binary stream. write emits the key, the address count, each address, the port, then
 * the two flags, and read consumes fields in that same order, so any field change must be mirrored
 * in both. Equality and hashing use only the server key, so entries with different addresses for
 * one key count as the same peer.
 */
package r3.net.discover

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import r3.io.Writable
import r3.net.tcp.InetAddressWritable
import r3.pke.ServerKey
import r3.pke.getName

class PeerAddressInfo(
    val serverKey:ServerKey,
    val addrList:List<InetAddress>,
    val port:Int,
    val isRelay:Boolean=false,
    val isBridge:Boolean=false):Writable
{
    companion object
    {
        fun read(dis:DataInputStream):PeerAddressInfo
        {
            val serverKey = ServerKey.read(dis)
            // The count comes first; zero or a negative count such as -3 gives the empty range
            // 0..-4, so the list is empty.
            val addrList = (0..dis.readInt()-1).map { InetAddressWritable.read(dis) }.map(InetAddressWritable::addr)
            val port = dis.readInt()
            // the flags may be missing from the stream; they default to false then
            val isRelay = try { dis.readBoolean() } catch (ex:Exception) { false }
            val isBridge = try { dis.readBoolean() } catch (ex:Exception) { false }
            return PeerAddressInfo(serverKey, addrList, port, isRelay, isBridge)
        }
    }

    override fun write(dos:DataOutputStream)
    {
        serverKey.write(dos)
        dos.writeInt(addrList.size)
        addrList.forEach{ InetAddressWritable(it).write(dos) }
        dos.writeInt(port)
        dos.writeBoolean(isRelay)
        dos.writeBoolean(isBridge)
    }

    // Prints the key's name, the bracketed addresses and the port, e.g. "name [a, b]:80".
    override fun toString():String = "${serverKey.getName()} ${addrList.joinToString(", ", "[", "]")}:$port"

    override fun equals(other:Any?):Boolean
    {
        if (this===other) return true
        // Exact class match, so a subclass instance never equals a PeerAddressInfo.
        if (javaClass!=other?.javaClass) return false
        other as PeerAddressInfo
        return serverKey==other.serverKey
    }

    override fun hashCode():Int = serverKey.hashCode()
}
