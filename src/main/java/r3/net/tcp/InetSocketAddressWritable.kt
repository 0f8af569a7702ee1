/*
 * Wraps an InetSocketAddress for serialisation and ordering. write emits the raw address bytes
 * through BlockWritable followed by the port as a 4-byte int, and read consumes them in that
 * order. Ordering and equality both rest on the shared compare function.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Arrays

import r3.io.Writable
import r3.net.compare
import r3.source.BlockWritable

class InetSocketAddressWritable(val addr: InetSocketAddress): Writable, Comparable<InetSocketAddressWritable> {
    override fun compareTo(other: InetSocketAddressWritable): Int {
        return compare(addr, other.addr)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // equals requires the exact same class, then counts two wrappers as equal whenever compare
        // returns 0.
        if (javaClass != other?.javaClass) return false

        other as InetSocketAddressWritable

        return compare(addr, other.addr)==0
    }

    override fun hashCode(): Int {
        // The hash XORs the raw address bytes' hash with the port, so addresses differing only by
        // host name hash alike.
        return Arrays.hashCode(addr.address.address) xor addr.port.hashCode()
    }

    override fun toString(): String {
        return addr.toString()
    }

    @Throws(IOException::class)
    override fun write(dos: DataOutputStream) {
        BlockWritable(addr.address.address).write(dos)
        dos.writeInt(addr.port)
    }

    companion object {
        @Throws(Exception::class)
        fun read(dis: DataInputStream): InetSocketAddressWritable {
            // The address block must be read before the port because write emits them in that
            // order; Kotlin evaluates these arguments left to right.
            return InetSocketAddressWritable(
                InetSocketAddress(
                    InetAddress.getByAddress(
                        BlockWritable.read(dis).arr),
                    dis.readInt()))
        }
    }
}
