/*
 * Serialises an InetAddress as a BlockWritable of its raw address bytes and rebuilds it with
 * InetAddress.getByAddress, so no host name is carried across.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress

import r3.io.Writable
import r3.source.BlockWritable

class InetAddressWritable(val addr: InetAddress): Writable {
    override fun toString(): String {
        return addr.toString()
    }

    @Throws(IOException::class)
    override fun write(dos: DataOutputStream) {
        BlockWritable(addr.address).write(dos)
    }

    companion object {
        @Throws(Exception::class)
        fun read(dis: DataInputStream): InetAddressWritable {
            return InetAddressWritable(
                InetAddress.getByAddress(
                    BlockWritable.read(dis).arr))
        }
    }
}
