/*
 * Defines one transport block and its wire format. A block carries a stream id, a data payload and
 * a flag marking the stream's final block. write emits these three fields in order, and read
 * parses them in the same order, capping the data length. Negative ids are reserved for control
 * traffic multiplexed on the same connection.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable
import r3.source.BlockWritable

// Tunable defaults for block transport.
//
// TCPBlock.MAXBLOCKSIZE:
//   The target size of a single content block. It is NOT a cap on payload
//   size — oversized payloads are split across multiple blocks tied
//   together by a stream `id`.
//
// TCPBlock.MAX_WIRE_BLOCK_SIZE:
//   The hard ceiling on a single wire block's data field, enforced when a
//   block is read so a peer cannot send an arbitrarily large block and
//   force a matching allocation. It is `MAXBLOCKSIZE` plus 512 bytes of
//   headroom.

open class TCPBlock(val id: Long,
               val data: ByteArray,
               val last: Boolean) :
        Writable {

    @Throws(IOException::class)
    override fun write(dos: DataOutputStream) {
        dos.writeLong(id)
        // BlockWritable handles the payload's framing, so the format relies on BlockWritable.read
        // parsing what this call writes.
        BlockWritable(data).write(dos)
        dos.writeBoolean(last)
    }

    override fun toString(): String = "TCPBlock[id=$id, length=${data.size}, last=$last]"

    companion object {

        const val MAXBLOCKSIZE = 64 * 1024

        /**
         * With the 64 KiB target this is 65 536 + 512 = 66 048 bytes.
         */
        const val MAX_WIRE_BLOCK_SIZE = MAXBLOCKSIZE + 512

        // Special block IDs used to multiplex control traffic on the per-peer TCP stream.
        const val CLOSE_SENTINEL_ID                 = -1L
        const val BRIDGE_TO_PEER_ID                 = -2L
        const val BRIDGE_TO_PEER_PRIORITY_ID        = -3L
        const val BRIDGE_TO_PEER_CLOSE_ID           = -4L
        const val BRIDGE_FROM_PEER_ID               = -5L
        const val BRIDGE_FROM_PEER_PRIORITY_ID      = -6L
        const val BRIDGE_FROM_PEER_CLOSE_ID         = -7L

        @Throws(Exception::class)
        fun read(dis: DataInputStream): TCPBlock {
            val id = dis.readLong()
            // A data field longer than 66 048 bytes is refused by this call instead of being
            // allocated.
            val arr = BlockWritable.read(dis, MAX_WIRE_BLOCK_SIZE).arr
            // The field order here must match write exactly, or every later block on the stream is
            // misread.
            val last = dis.readBoolean()
            return TCPBlock(id, arr, last)
        }

    }
}
