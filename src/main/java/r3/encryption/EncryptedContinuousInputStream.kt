/*
 * Decrypts bytes read from the wrapped stream by XORing each with the keystream byte of seq at the
 * same absolute offset, counted in pos from zero. Bulk read, single-byte read and skip all advance
 * pos, so the keystream stays aligned with the data.
 */
package r3.encryption

import java.io.InputStream

import r3.io.readFixedBytes
import r3.math.EncryptedSequence
import r3.pke.Password256

class EncryptedContinuousInputStream(
        val seq:EncryptedSequence,
        val istream:InputStream,
        val autoCloseSeq:Boolean=false
) : InputStream() {
    constructor(pass:Password256,istream:InputStream): this(EncryptedSequence.createSequence(pass),istream,true)

    private var pos:Long = 0L

    override fun read(b:ByteArray, off:Int, len:Int):Int {
        if(len==0) return 0
        val n = readFixedBytes(istream,b,off,len)
        if(n<=0) return -1
        seq.xor(b,off,n,pos)
        pos+=n
        return n
    }

    override fun read(): Int {
        val b=this.istream.read()
        if(b<0) return -1
        return b xor (seq.get(pos++).toInt() and 0xff)
    }

    /**
     * Advances pos by the count actually skipped, not by n, so later reads use matching keystream
     * offsets.
     */
    override fun skip(n:Long):Long {
        val skip = this.istream.skip(n)
        this.pos+=skip
        return skip
    }

    override fun available():Int = this.istream.available()

    override fun close() {
        try {
            if(autoCloseSeq) {
                this.seq.close()
            }
        } finally {
            this.istream.close()
        }
    }
}
