// Stand-in for the editor SDK's GL-thread queue.
package ly.img.android.opengl.canvas

import ly.img.android.pesdk.utils.ThreadUtils

object i {
  @JvmStatic fun h(runnable: Runnable) = ThreadUtils.getGlRender().n(runnable)
}
