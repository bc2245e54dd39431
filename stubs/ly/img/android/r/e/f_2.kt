// Stand-in for the editor SDK's EGL surface of one view: there is no EGL here, so binding keeps the
// view, making current succeeds while a view is bound, and presenting shows nothing.
package ly.img.android.r.e

import android.view.View

class f_2 {
  private var view: View? = null

  /** Binds the view; null unbinds. */
  fun n(view: View?) {
    this.view = view
  }

  /** Makes the surface current: false while no view is bound. */
  fun f(): Boolean = view != null

  /** Presents the frame. */
  fun o() {}

  /** Releases the current surface. */
  fun e() {}
}
