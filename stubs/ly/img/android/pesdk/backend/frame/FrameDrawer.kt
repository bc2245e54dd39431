// Stand-in for the editor SDK's frame drawer: the frame's image stretched over the crop, in the render region's space.
package ly.img.android.pesdk.backend.frame

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FrameAsset

object FrameDrawer {
  @JvmStatic fun draw(asset: FrameAsset, canvas: Canvas, crop: Rect, region: MultiRect, scale: Float) {
    val image = asset.frameSource?.bitmap ?: return
    val to = RectF(crop).apply { offset(-region.left, -region.top) }
    canvas.drawBitmap(image, null, to, Paint(Paint.FILTER_BITMAP_FLAG))
  }
}
