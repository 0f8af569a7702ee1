/*
 * SoundDebouncer rate-limits a trigger: the first call fires, calls inside the window are
 * suppressed and extend it, a call after a full quiet window fires, a clock jumping back more
 * than 5 s fires, and reset starts over.
 */
package r3.graffiti

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SoundDebouncerTest {
    @Test
    fun rateLimitsTrigger() {
        var now = 5000L
        val d = SoundDebouncer(1000L) { now }
        var fired = 0
        assertTrue(d.tryTrigger { fired++ })
        now = 5600; assertFalse(d.tryTrigger { fired++ })
        now = 6400; assertFalse(d.shouldTrigger())
        now = 7400; assertTrue(d.shouldTrigger())
        now = 3000; assertFalse(d.shouldTrigger())
        now = 2000; assertTrue(d.shouldTrigger())
        now = 2001; assertFalse(d.shouldTrigger())
        d.reset()
        assertTrue(d.shouldTrigger())
        assertEquals(1, fired)
    }
}
