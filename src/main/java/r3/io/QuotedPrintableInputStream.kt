/*
 * Decodes quoted-printable text as it is read, returning one decoded byte per read. An equals sign
 * followed by a line break is a soft break and yields nothing. An equals sign followed by two hex
 * digits yields one byte, and anything else is passed through with the equals sign first. Bytes
 * read ahead but not used go onto a small pushback stack, which read drains before touching the
 * wrapped stream.
 */
package r3.io

import java.io.InputStream

class QuotedPrintableInputStream(private val istream: InputStream) : InputStream() {
    private fun push(b: Int) {
        // End of stream is never stored, and values are dropped once all eight slots are full.
        if (b != -1 && pushbackCount < pushbackBuf.size) {
            pushbackBuf[pushbackCount++] = b
        }
    }

    private val pushbackBuf = IntArray(8)
    private var pushbackCount = 0

    private fun pop(): Int {
        // The stack is last in, first out, so callers push values in the reverse of the order they
        // want them back.
        return if (pushbackCount > 0) pushbackBuf[--pushbackCount] else -1
    }

    override fun read(): Int {
        pop().let {
            if (it != -1) {
                return it
            }
        }

		while(true) {
			var ch = if (pushbackCount > 0) pop() else istream.read()
			if (ch == -1 || ch != '='.code) {
				return ch
			}
			ch = istream.read()
			if (ch == -1) {
				return '='.code
			}
			if (ch == '\r'.code) {
				ch = istream.read()
				when (ch) {
					'\n'.code -> continue
					-1 -> {
						push('\r'.code)
						return '='.code
					}
					else -> {
						push(ch)
						continue
					}
				}
			}
			if (ch == '\n'.code) {
				continue
			}
			// it's actually hex escape sequence
			val ch2 = istream.read()
			if (ch2 == -1) {
				push(ch)
				return '='.code
			}
			val x = hexDigit(ch)
			val y = hexDigit(ch2)
			if (x == -1 || y == -1) {
				// invalid escape, emit original chars
				push(ch2)
				push(ch)
				return '='.code
			}
			// OK, we get hexDigit char code
			return (x shl 4) or y
		}
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
        if (len == 0) return 0

        var count = 0
        while (count < len) {
            val ch = read()
            if (ch == -1) {
                // Returns -1 only when no byte was decoded at all.
                return if (count == 0) -1 else count
            }
            b[off + count++] = ch.toByte()
        }
        return count
    }

    override fun skip(n: Long): Long {
        if (n <= 0) return 0
        var remaining = n
        // Counts decoded bytes, so skipping n bytes can consume more than n encoded bytes.
        val buf = ByteArray(minOf(remaining, 8192L).toInt())
        while (remaining > 0) {
            val chunk = minOf(remaining, buf.size.toLong()).toInt()
            val read = read(buf, 0, chunk)
            if (read <= 0) break
            remaining -= read
        }
        return n - remaining
    }

    override fun available(): Int = pushbackCount + istream.available()

    override fun close() = istream.close()

    companion object {
        fun hexDigit(c: Int): Int =
            when (c.toChar()) {
                in '0'..'9' -> c - '0'.code
                in 'A'..'F' -> c - 'A'.code + 10
                in 'a'..'f' -> c - 'a'.code + 10
                else -> -1
            }
    }
}
