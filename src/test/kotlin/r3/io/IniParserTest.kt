/*
 * An INI settings file is read through IniParser: keys above any header land in the default
 * section, a repeated header merges, quotes go only when at both ends, comments and lines without
 * a key are skipped, and typed getters fall back to their default when text does not convert.
 */
package r3.io

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IniParserTest {
    @Test
    fun readsSettingsFile() {
        val f = File.createTempFile("settings", ".ini")
        try {
            f.writeText(
                "name = \"my node\"\nport=7000\n; comment\n# other\n=nokey\njunk\n" +
                    "[net]\nrelay = YES\nhalf = \"open\n[disk]\nquota = lots\n[net]\nbridge = off\nrelay = 2\n"
            )
            val ini = IniParser(f)
            assertEquals("my node", ini.getString("name"))
            assertEquals(7000, ini.getInt("port", default = 1))
            assertEquals(setOf("", "net", "disk"), ini.getAllSections())
            assertEquals(setOf("name", "port"), ini.getSection("")!!.keys)
            assertEquals("\"open", ini.getString("half", "net"))
            assertEquals(false, ini.getBoolean("bridge", "net"))
            // the later "relay = 2" overwrote YES and does not convert
            assertNull(ini.getBoolean("relay", "net"))
            assertTrue(ini.getBoolean("relay", "net", default = true))
            assertEquals(5, ini.getInt("quota", "disk", default = 5))
            assertFalse(ini.has("port", "net"))
        } finally {
            Files.delete(f.toPath())
        }
    }
}
