// Stand-in for the editor SDK's recycling marks, rect recycler and relative crop rect.
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

/** Marks the objects made for one task, to recycle them together (nothing is pooled here). */
class RecyclerMark private constructor() : Recyclable {
  var last: Recyclable = this

  fun <T : Recyclable> keep(item: T): T = item.also { last = it }
  fun keep(rect: Rect): Rect = rect

  operator fun invoke(block: RecyclerMark.() -> Unit) {
    block()
    recycle()
  }

  companion object {
    @JvmStatic fun obtain() = RecyclerMark()
    operator fun invoke(block: RecyclerMark.() -> Unit) = obtain()(block)
  }
}

object RectRecycler {
  @JvmStatic fun obtain() = Rect()
  @JvmStatic fun obtain(left: Int, top: Int, right: Int, bottom: Int) = Rect(left, top, right, bottom)
  @JvmStatic fun obtain(rect: Rect) = Rect(rect)
  /**
   * Does nothing in this stub, unlike the SDK, where recycling hands the rect back to a pool that
   * obtain draws from; here each obtain makes a new Rect.
   */
  @JvmStatic fun recycle(rect: Rect) {}
  @JvmStatic fun recycle(rect: MultiRect) = rect.recycle()
}

/** A rect relative to an image: 0..1 on each axis, with the image aspect it was made for. */
class RelativeRectFast(left: Double, top: Double, right: Double, bottom: Double, var sourceAspect: Double) : Cloneable, java.io.Serializable {
  var left = left
  var top = top
  var right = right
  var bottom = bottom

  fun width() = right - left
  fun height() = bottom - top
  fun centerX() = (left + right) / 2
  fun centerY() = (top + bottom) / 2

  fun set(left: Double, top: Double, right: Double, bottom: Double) {
    this.left = left; this.top = top; this.right = right; this.bottom = bottom
  }

  fun set(image: Rect, rect: RectF) = set(
    (rect.left - image.left) / image.width().toDouble(), (rect.top - image.top) / image.height().toDouble(),
    (rect.right - image.left) / image.width().toDouble(), (rect.bottom - image.top) / image.height().toDouble())

  fun getMultiRect(target: MultiRect, image: Rect): MultiRect {
    target.set((image.left + left * image.width()).toFloat(), (image.top + top * image.height()).toFloat(),
      (image.left + right * image.width()).toFloat(), (image.top + bottom * image.height()).toFloat())
    return target
  }

  fun similarValues(left: Double, top: Double, right: Double, bottom: Double) =
    Math.abs(this.left - left) < 1e-4 && Math.abs(this.top - top) < 1e-4 && Math.abs(this.right - right) < 1e-4 && Math.abs(this.bottom - bottom) < 1e-4

  public override fun clone() = RelativeRectFast(left, top, right, bottom, sourceAspect)

  override fun equals(other: Any?) = other is RelativeRectFast && other.similarValues(left, top, right, bottom)

  override fun hashCode() = 0
}
