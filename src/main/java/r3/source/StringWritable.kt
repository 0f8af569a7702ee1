/*
 * A string written as a BlockWritable of its UTF-8 bytes.
 */
package r3.source

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable

class StringWritable(val str: String) : Writable {
    override fun write(dos: DataOutputStream) {
        BlockWritable(str.toByteArray(Charsets.UTF_8)).write(dos)
    }

    override fun toString(): String = str

    companion object {
        fun read(dis: DataInputStream): StringWritable =
            StringWritable(String(BlockWritable.read(dis).arr, Charsets.UTF_8))
    }
}
