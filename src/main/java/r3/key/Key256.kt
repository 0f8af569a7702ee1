/*
 * A 256-bit key: 32 bytes, written raw. Its text form (toString) is URL-safe Base64, which the
 * String constructor parses back, so keys can be used as file names. Two keys are equal when they
 * are of the same class and hold the same bytes.
 */
package r3.key

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.hash.fromUBase64
import r3.hash.toUBase64
import r3.io.Writable
import r3.util.srnd

open class Key256(val arr: ByteArray) : Writable {
    init {
        require(arr.size == SIZE) { "A Key256 holds $SIZE bytes, not ${arr.size}" }
    }

    constructor(str: String) : this(fromUBase64(str))

    override fun write(dos: DataOutputStream) {
        dos.write(arr)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return arr.contentEquals((other as Key256).arr)
    }

    override fun hashCode(): Int = arr.contentHashCode()

    override fun toString(): String = toUBase64(arr)

    companion object {
        const val SIZE = 32

        fun readBytes(dis: DataInputStream): ByteArray = ByteArray(SIZE).also { dis.readFully(it) }

        fun read(dis: DataInputStream): Key256 = Key256(readBytes(dis))

        fun randomKey(): Key256 = Key256(srnd.getByteArray(SIZE))
    }
}
