/*
 * Singleton function object that calls terminateSync with true on each h_2 passed to it.
 */
package ly.img.android.pesdk.utils

import ly.img.android.r.e.h_2

internal object ReleaseGlRender : (h_2) -> Unit {

  override fun invoke(it: h_2) {
    it.terminateSync(true)
  }
}
