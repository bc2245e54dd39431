// Stand-in for the editor SDK's GL surface view base: finds its StateHandler in its context and
// runs its GL work on the render thread; there is no EGL surface, so nothing reaches the screen.
package ly.img.android.r.e

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

abstract class g_2(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : SurfaceView(context, attrs, defStyleAttr) {
  val stateHandler: StateHandler by lazy { StateHandler.findInViewContext(context) }
  val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
  var isAttached = false
    private set
  var uiDensity = 1f
  private var isSetUp = false

  abstract fun onDrawGl()

  abstract fun glSetup(): Boolean

  open fun getAllowBackgroundRender() = false

  /** Queues a frame on the render thread. */
  open fun render(preview: Boolean) {
    ThreadUtils.getGlRender().n(Runnable {
      if (!isSetUp) isSetUp = glSetup()
      GlFrameBufferTexture.VIEWPORT.set(intArrayOf(width, height))
      if (isSetUp) onDrawGl()
    })
  }

  open fun onAttachedToUI(stateHandler: StateHandler?) {}

  open fun onDetachedFromUI(stateHandler: StateHandler) {}

  open fun onPauseEvent() {}

  open fun onResumeEvent() {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    stateHandler.let {
      isAttached = true
      ThreadUtils.acquireGlRender()
      onAttachedToUI(it)
      it.registerSettingsEventListener(this)
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    stateHandler.let {
      it.unregisterSettingsEventListener(this)
      isAttached = false
      onDetachedFromUI(it)
      ThreadUtils.saveReleaseGlRender()
    }
  }
}
