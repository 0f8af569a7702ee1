/*
 * Encrypts by XORing each written byte with the keystream byte of seq at its absolute offset,
 * starting at initialPos so output can continue at a given offset. The password constructor
 * creates its own sequence and closes it along with the stream.
 */
package r3.encryption

import java.io.OutputStream

import r3.math.EncryptedSequence
import r3.pke.Password256

/**
 * Wraps an OutputStream with a continuous encrypted stream
 */
class EncryptedContinuousOutputStream(
        val seq:EncryptedSequence,
        val ostream:OutputStream,
        initialPos:Long=0L,
        val autoCloseSeq:Boolean=false
) :  OutputStream() {
    constructor(pass:Password256,ostream:OutputStream,initialPos:Long=0L): this(EncryptedSequence.createSequence(pass),ostream,initialPos,true)

    private var pos:Long = initialPos

    override fun write(b:ByteArray, off:Int, len:Int) {
        // Copies the slice so the caller's buffer is left unencrypted.
        val encrypted = b.copyOfRange(off, off+len)
        seq.xor(encrypted,0,len,this.pos)
        this.pos+=len
        this.ostream.write(encrypted)
    }

    override fun write(b:Int) {
        this.ostream.write(b xor (seq.get(this.pos++).toInt() and 0xff))
    }

    override fun close() {
        try {
            if(autoCloseSeq) {
                this.seq.close()
            }
        } finally {
            this.ostream.close()
        }
    }
}
