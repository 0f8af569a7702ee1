/*
 * Answers UDP discovery probes on port 52852 by replying with a serialized PeerAddressInfo. start
 * opens one IPv4 datagram socket per interface that is up, not loopback, not virtual and has
 * addresses, and runs one receive thread per socket. close shuts those sockets, which makes a
 * blocked receive throw a SocketException and so ends each thread. The reply bytes are fixed at
 * construction and sent unchanged to every prober.
 */
package r3.net.discover

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.NetworkInterface
import java.net.SocketException
import kotlin.concurrent.thread
import r3.io.log
import r3.io.serialize
import r3.net.createIP4DatagramSocket

class ScanDiscoverServer(info:PeerAddressInfo):Closeable
{
    private val data = serialize(info)
    private val scanPort = 52852
    // Records every opened socket so close() can reach it; threads themselves are not tracked
    // here.
    private val receiveList = ArrayList<InfSock>()

    fun start(daemon:Boolean=true):List<Thread>
    {
        val threads = ArrayList<Thread>()
        NetworkInterface.getNetworkInterfaces().iterator().forEach {
            inf ->
            if (!inf.isLoopback && inf.isUp && !inf.isVirtual &&
                !inf.inetAddresses.toList().isEmpty())
            {
                try
                {
                    // If binding fails on this interface, the catch below logs it and the
                    // remaining interfaces are still tried.
                    val sock = createIP4DatagramSocket(inf, scanPort)
                    receiveList.add(InfSock(inf, sock))
                    // answer every incoming probe with the serialized peer info
                    threads.add(thread(isDaemon = daemon, name = "ScanDiscoverIP4Server-${inf.name}") {
                        // The probe's content is never read; only its sender address and port are
                        // used, and the packet object is reused for each receive.
                        val buffer = ByteArray(1500)
                        val packet = DatagramPacket(buffer, buffer.size)
                        while (!Thread.interrupted())
                        {
                            try
                            {
                                sock.receive(packet)
                                // a failed answer to one prober leaves the loop answering the next
                                try
                                {
                                    sock.send(DatagramPacket(data, data.size, packet.address, packet.port))
                                } catch (ex:IOException)
                                {
                                    log("ScanDiscoverIP4Server: Error answering ${packet.address}: ${ex.message}")
                                }
                            } catch (ex:SocketException)
                            {
                                // Closing the socket through close() lands here, ending the thread
                                // without logging.
                                break
                            } catch (ex:Exception)
                            {
                                // A read of the interrupt flag that also clears it; the error is
                                // logged only when no interrupt was pending.
                                if (!Thread.interrupted())
                                    log("ScanDiscoverIP4Server: Error receiving packet: ${ex.message}")
                                break
                            }
                        }
                    })
                } catch (ex:Exception)
                {
                    log("ScanDiscoverIP4Server: $ex on $inf")
                }
            }
        }
        // Holds one thread per interface whose socket opened, and is empty if none did.
        return threads
    }

    class InfSock(val inf:NetworkInterface, val sock:DatagramSocket)
    {
        override fun toString() = "InfSock: inf=${inf.name}, sock=${sock.localSocketAddress}"
    }

    override fun close()
    {
        for (receiver in receiveList)
        {
            // Each socket is closed separately, so one failure is logged and the rest still close.
            try
            {
                receiver.sock.close()
            } catch (ex:Exception)
            {
                log("ScanDiscoverIP4Server: $ex")
            }
        }
    }
}
