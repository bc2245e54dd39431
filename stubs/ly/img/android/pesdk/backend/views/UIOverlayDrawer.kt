// Stand-in for the editor SDK's UI overlay interface: something that draws over the preview.
package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

interface UIOverlayDrawer {
  fun onDrawUI(canvas: Canvas)
}
