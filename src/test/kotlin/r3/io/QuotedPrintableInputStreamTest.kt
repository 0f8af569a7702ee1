/*
 * Quoted-printable text decodes through QuotedPrintableInputStream: hex escapes in either case,
 * soft line breaks (CRLF, LF and a lone CR) vanish, and a broken escape or a trailing '=' passes through as
 * written.
 */
package r3.io

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class QuotedPrintableInputStreamTest {
    private fun decode(s: String) =
        String(QuotedPrintableInputStream(s.byteInputStream(Charsets.ISO_8859_1)).readBytes(), Charsets.ISO_8859_1)

    @Test
    fun decodesText() {
        assertEquals("Caf\u00e9 = ok, long line", decode("Caf=E9 =3d ok, long=\r\n li=\nne"))
        assertEquals("=ZZ =4", decode("=ZZ =4"))
        assertEquals("end=", decode("end="))
        assertEquals("a=\r", decode("a=\r"))
        assertEquals("abc=41", decode("a=\rbc=3D41"))
    }
}
