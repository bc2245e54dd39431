/*
 * Stops a view parent from intercepting touches while a chosen view id is locked, and reports
 * whether an event on that view should be intercepted.
 */
package app.touch

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

class TouchInterceptGuard: TouchInterceptor {

    private var parent: ViewParent? = null

    @Volatile
    private var viewId: Int = View.NO_ID

    private fun releaseParent() {
        this.parent?.requestDisallowInterceptTouchEvent(false)
        this.parent = null
    }

    override fun shouldIntercept(view: ViewGroup, event: MotionEvent): Boolean {
        // The volatile field is read once, so all three checks use the same value.
        val id = viewId
        return id != View.NO_ID && event.action != MotionEvent.ACTION_UP && view.id == id
    }

    fun reset() {
        viewId = View.NO_ID
        releaseParent()
    }

    fun lockParent(id: Int, parent: ViewParent?) {
        viewId = id
        // The previously locked parent is released first, so at most one parent is held at a time.
        releaseParent()
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true)
            this.parent = parent
        }
    }

    private companion object
}
