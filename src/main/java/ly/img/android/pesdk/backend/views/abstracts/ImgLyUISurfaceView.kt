package ly.img.android.pesdk.backend.views.abstracts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.SurfaceHolder
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.views.UIOverlayDrawer
import ly.img.android.r.e.g_2

/**
 * # ImgLy UI Surface View #
 * This is an abstract surface view that handles rendering and the UI-Overlay draw context.
 * With the UI-Draw context you could draw on top of all render content.
 *
 * ---
 *
 * # API Documentation #
 *
 * Extend this class and override [onDrawUI][onDrawUI] to draw into the UI-Draw context.
 *
 * Set [willDrawUi] to *true* you could draw in the UI-Draw Context, otherwise you should set it to *false*.
 *
 * Request a repaint with [requestRender]
 *
 * You can request an UI redraw with [postInvalidateUi]
 *
 * @see ImgLyUITextureView
 */
abstract class ImgLyUISurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    g_2(context, attrs, defStyleAttr), UIOverlayDrawer, SurfaceHolder.Callback {

    
    /**
     * Set to *true* you could draw in the UI-Draw Context, otherwise you should set it to *false*.
     */
    protected var willDrawUi: Boolean = false
        set(value) {
            // While detached only the flag is stored; the UI drawback is switched on or off right
            // away only for an attached view.
            field = value
            if (isAttached) {
                if (value)
                    showState.enableUiDrawback(this)
                else
                    showState.disableUiDrawback(this)
            }
        }

    private val isDestroyed = AtomicBoolean(false)

    init {
        val density = resources.displayMetrics.density
        uiDensity = density

        // Clearing this flag keeps the view's own draw pass running instead of having it skipped.
        setWillNotDraw(false)

        // Without this registration the surfaceCreated and surfaceDestroyed callbacks below would
        // never run.
        holder.addCallback(this)
    }

    /**
     * This request a UI redraw. This calls will trigger [onDrawUI][onDrawUI]
     */
    fun postInvalidateUi() {
        showState.triggerUiOverlayRedraw()
    }

    /**
     * Request a Rerender and, if [willDrawUi] is set, a Redraw of the UI context.
     */
    @SuppressLint("WrongThread")
    fun requestRender() {
        super.render(false)
        // The overlay is redrawn only when UI drawing is enabled, so plain renders don't trigger
        // onDrawUI.
        if (willDrawUi) {
            postInvalidateUi()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A newly created surface has nothing on it, so a render is started immediately.
        isDestroyed.set(false)
        render(true)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isDestroyed.set(true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun onDrawUI(canvas: Canvas) {

    }
}
