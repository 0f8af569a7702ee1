/*
 * Length-prefixed framing: an int length, then that many bytes. read refuses a negative length,
 * or one above max, with an IOException before allocating anything.
 */
package r3.source

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable

class BlockWritable(val arr: ByteArray) : Writable {
    override fun write(dos: DataOutputStream) {
        dos.writeInt(arr.size)
        dos.write(arr)
    }

    companion object {
        /**
         * The limit when the caller gives none.
         */
        const val DEFAULT_MAX = 16 * 1024 * 1024

        fun read(dis: DataInputStream, max: Int = DEFAULT_MAX): BlockWritable {
            val len = dis.readInt()
            if (len < 0 || len > max) {
                throw IOException("Invalid block length $len (max $max)")
            }
            val arr = ByteArray(len)
            dis.readFully(arr)
            return BlockWritable(arr)
        }
    }
}
