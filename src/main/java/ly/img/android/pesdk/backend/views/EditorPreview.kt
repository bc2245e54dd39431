/*
 * Wraps GlGround as the editor preview: it marks the show state ready on creation, relays pause,
 * resume and shutdown to it, and reports screen position and size on resize.
 */
package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

class EditorPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GlGround(context, attrs) {
    init {
        showState.callReady()
    }

    @Suppress("unused")
    fun onPause() {
        showState.notifyOnPause()
    }
    @Suppress("unused")
    fun onResume() {
        showState.notifyOnResume()
    }
    @Suppress("unused")
    fun onShutdown() {
        showState.notifyOnShutdown()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Screen coordinates, not view-local ones, are reported, and then the preview is marked
        // dirty.
        val locationOnScreen = IntArray(2)
        getLocationOnScreen(locationOnScreen)
        showState.setPreviewSize(locationOnScreen[0], locationOnScreen[1], w, h)
        showState.callPreviewDirty()
    }
}
