/*
 * Socket address ordering and per-interface IPv4 UDP sockets.
 */
package r3.net

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Arrays

/**
 * Orders by the raw address bytes compared unsigned (a shorter address first when one is a prefix
 * of the other), then by port.
 */
fun compare(a: InetSocketAddress, b: InetSocketAddress): Int {
    val c = Arrays.compareUnsigned(a.address.address, b.address.address)
    return if (c != 0) c else a.port.compareTo(b.port)
}

/**
 * A UDP socket bound to the interface's first IPv4 address and the given port.
 */
fun createIP4DatagramSocket(inf: NetworkInterface, port: Int): DatagramSocket {
    val addr = inf.inetAddresses.toList().firstOrNull { it is Inet4Address }
        ?: throw SocketException("No IPv4 address on ${inf.name}")
    return DatagramSocket(InetSocketAddress(addr, port))
}
