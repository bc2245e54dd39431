package com.solreno.wdt

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main thread's tasks, moving its clock [step] ms at a time with real time in between for
 * the app's other threads, until [done] holds (true) or [steps] have passed (false).
 */
fun idleUntil(steps: Int = 500, step: Long = 0, done: () -> Boolean): Boolean {
    repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
