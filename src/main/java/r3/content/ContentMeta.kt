/*
 * The description of one content entry without its bytes: name (its path), extension, length and
 * modification time. Written as two strings and two longs in that order; read reverses it.
 */
package r3.content

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class ContentMeta(val name: String, val ext: String, val length: Long, val lastModified: Long) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(name).write(dos)
        StringWritable(ext).write(dos)
        dos.writeLong(length)
        dos.writeLong(lastModified)
    }

    override fun toString(): String = "ContentMeta[name=$name, ext=$ext, length=$length, lastModified=$lastModified]"

    companion object {
        fun read(dis: DataInputStream): ContentMeta =
            ContentMeta(StringWritable.read(dis).str, StringWritable.read(dis).str, dis.readLong(), dis.readLong())
    }
}
