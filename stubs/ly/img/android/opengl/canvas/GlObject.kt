// Stand-in for the editor SDK's GL object base: the renderer is not rebuilt, so there is no GL context to lose.
package ly.img.android.opengl.canvas

open class GlObject {
  open fun onRebound() {}
  open fun onRelease() {}
  fun release() = onRelease()
  fun releaseGlContext() = onRelease()
}

/** The base of the SDK's older GL steps. */
abstract class GlBase : GlObject()
