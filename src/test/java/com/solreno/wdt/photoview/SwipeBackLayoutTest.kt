/*
 * Drives a SwipeBackLayout with synthetic touch drags under Robolectric and records every fraction
 * its listener reports. The first two drags, one sideways and one 300 px down, must report no
 * progress above zero. A 600 px downward swipe on the 1000 px layout must report 0.6 and then
 * settle at 1.
 */
package com.solreno.wdt.photoview

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SwipeBackLayoutTest {
    private val context = RuntimeEnvironment.getApplication()
    private val layout = SwipeBackLayout(context)

    /**
     * Idling the paused main looper for 16 ms also moves SystemClock forward, so each event in a
     * drag gets a later event time than the one before it.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        // All three events of one drag share this down time, so they form one gesture.
        val down = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x0, y0),
                Triple(MotionEvent.ACTION_MOVE, x1, y1), Triple(MotionEvent.ACTION_UP, x1, y1))) {
            frame()
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        }
    }

    @Test
    fun aSidewaysDragKeepsTheNextOneAndAVerticalSwipePastHalfCloses() {
        layout.addView(View(context))
        val progress = mutableListOf<Float>()
        layout.setOnSwipeBackListener(object : SwipeBackLayout.SwipeBackListener {
            override fun onSwipeProgress(swipeBackFraction: Float) {
                progress += swipeBackFraction
            }
        })
        // An exact 1000 px size makes the reported fraction easy to check: a drag of d px down
        // gives d / 1000.
        val size = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        layout.measure(size, size)
        layout.layout(0, 0, 1000, 1000)

        drag(100f, 100f, 400f, 100f)
        drag(100f, 100f, 100f, 400f)
        assertEquals(0f, progress.maxOrNull() ?: 0f)

        progress.clear()
        drag(100f, 100f, 100f, 700f)
        // The 600 px drag on a 1000 px height gives 600 / 1000 = 0.6, within 0.01.
        assertEquals(0.6f, progress.first(), 0.01f)
        // The layout is never attached to a window, so the test calls computeScroll itself on each
        // frame; 60 frames give the settle animation about 960 ms of clock.
        repeat(60) {
            frame()
            layout.computeScroll()
        }
        assertEquals(1f, progress.last())
    }
}
