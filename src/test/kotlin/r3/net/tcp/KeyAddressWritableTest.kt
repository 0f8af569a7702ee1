/*
 * Addresses serialize with a key: KeyAddressWritable and InetSocketAddressWritable read back what
 * they wrote (IPv4 and IPv6, a negative method byte), the Key256 text form parses back, and
 * addresses order by unsigned address bytes, then port.
 */
package r3.net.tcp

import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.Key256

class KeyAddressWritableTest {
    private fun addr(host: String, port: Int) = InetSocketAddress(InetAddress.getByName(host), port)

    @Test
    fun roundTrip() {
        val key = Key256.randomKey()
        assertEquals(key, Key256(key.toString()))
        for (a in listOf(addr("192.168.1.20", 52852), addr("::1", 65535))) {
            val dis = serialize(KeyAddressWritable(-3, key, a)).toDataInputStream()
            val back = KeyAddressWritable.read(dis)
            assertEquals(-3, back.method.toInt())
            assertEquals(key, back.key)
            assertEquals(a, back.addr)
            assertEquals(-1, dis.read())
            assertEquals(InetSocketAddressWritable(a),
                InetSocketAddressWritable.read(InetSocketAddressWritable(a).serialize().toDataInputStream()))
        }
    }

    @Test
    fun ordersByUnsignedBytesThenPort() {
        val sorted = listOf(addr("200.0.0.1", 1), addr("10.0.0.1", 9), addr("10.0.0.1", 2))
            .map(::InetSocketAddressWritable).sorted().map { it.addr }
        assertEquals(listOf(addr("10.0.0.1", 2), addr("10.0.0.1", 9), addr("200.0.0.1", 1)), sorted)
    }
}
