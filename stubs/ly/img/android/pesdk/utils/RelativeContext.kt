// Stand-in for the editor SDK's relative context: positions as fractions of a rect, and back (from its top left).
package ly.img.android.pesdk.utils

import android.graphics.Rect

class RelativeContext(rect: Rect) {
  private val left = rect.left.toFloat()
  private val top = rect.top.toFloat()
  val width = rect.width().toFloat()
  val height = rect.height().toFloat()

  /** x, y in the rect to fractions of its size, in place. */
  fun toRelative(point: FloatArray) = point.also { it[0] = (it[0] - left) / width; it[1] = (it[1] - top) / height }

  /** Fractions to positions from the rect's own top left. */
  fun fromRelative(point: FloatArray) = floatArrayOf(point[0] * width, point[1] * height)
}
