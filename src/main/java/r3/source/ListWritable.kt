/*
 * A list of Writables written as an int count followed by each item; read takes the reader that
 * rebuilds one item.
 */
package r3.source

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable

class ListWritable<T : Writable>(val list: List<T>) : Writable {
    override fun write(dos: DataOutputStream) {
        dos.writeInt(list.size)
        list.forEach { it.write(dos) }
    }

    companion object {
        fun <T : Writable> read(dis: DataInputStream, reader: (DataInputStream) -> T): ListWritable<T> {
            val size = dis.readInt()
            return ListWritable((0 until size).map { reader(dis) })
        }
    }
}
