/*
 * Serialises a one-byte method tag, a Key256 and a socket address in that fixed order, and read
 * rebuilds them in the same order.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress

import r3.io.Writable
import r3.key.Key256

class KeyAddressWritable(val method: Byte, val key: Key256, val addr: InetSocketAddress): Writable {
    @Throws(IOException::class)
    override fun write(dos: DataOutputStream) {
        // write(Int) emits only the low 8 bits, so any byte value, negative ones included,
        // round-trips through read().toByte().
        dos.write(method.toInt())
        key.write(dos)
        InetSocketAddressWritable(addr).write(dos)
    }

    companion object {
        @Throws(Exception::class)
        fun read(dis: DataInputStream): KeyAddressWritable {
            return KeyAddressWritable(dis.read().toByte(), Key256.read(dis), InetSocketAddressWritable.read(dis).addr)
        }
    }
}
