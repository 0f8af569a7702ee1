/*
 * Rate-limits triggers: shouldTrigger decides and records the last time atomically in a
 * compare-and-set retry loop, so concurrent callers each get one consistent answer.
 */
package r3.graffiti

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class SoundDebouncer(
    val debounceMs: Long = DEFAULT_DEBOUNCE_MS,
    private val timeProvider: () -> Long = { System.currentTimeMillis() }
) {
    private val lastMessageTime = AtomicLong(0)
    
    companion object {
        const val DEFAULT_DEBOUNCE_MS = 1000L
    }
    
    fun shouldTrigger(): Boolean {
        val now = timeProvider()
        
        while (true) {
            val last = lastMessageTime.get()
            val delta = now - last
            
            val isFirstMessage = last == 0L
            val hasDebounceExpired = delta >= debounceMs
            val hasTimeJumpedBackward = delta < -5000L
            val shouldTrigger = isFirstMessage || hasDebounceExpired || hasTimeJumpedBackward
            
            // Suppressed calls also store now, so quiet must last a full window: with 1000 ms and
            // last at 5000, a call at 5600 is suppressed and stores 5600, and a call at 6400 is
            // suppressed too.
            val newTime = if (shouldTrigger) now else max(last, now)
            
            if (lastMessageTime.compareAndSet(last, newTime)) {
                return shouldTrigger
            }
        }
    }
    
    inline fun tryTrigger(action: () -> Unit): Boolean {
        return if (shouldTrigger()) {
            action()
            true
        } else {
            false
        }
    }
    
    fun reset() {
        lastMessageTime.set(0)
    }
}
