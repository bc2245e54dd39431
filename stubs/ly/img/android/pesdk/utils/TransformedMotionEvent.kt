// Stand-in for the editor SDK's touch event in image space: a MotionEvent mapped through the inverse
// of the stage transformation, with the gesture's checkpoint, click and double tap.
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.atan2
import kotlin.math.hypot
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

class TransformedMotionEvent private constructor(private val event: MotionEvent, private val toImage: Transformation?) {
  val pointerCount: Int get() = event.pointerCount
  val actionMasked: Int get() = event.actionMasked
  /** A gesture's start, or a finger more or less: where its start values are taken again. */
  val isCheckpoint: Boolean get() = actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_POINTER_UP
  val isRelease: Boolean get() = actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL
  val screenEvent: TransformedMotionEvent by lazy { if (toImage == null) this else TransformedMotionEvent(event, null) }

  init {
    if (isCheckpoint && toImage != null) Gesture.checkpoint(this)
  }

  fun getPosition(index: Int): FloatArray =
    floatArrayOf(event.getX(index), event.getY(index)).also { toImage?.mapPoints(it) }

  /** The first pointer's position, written into [target]. */
  fun getInterpolatedPosition(target: FloatArray): FloatArray = getPosition(0).copyInto(target)

  private fun center(): FloatArray {
    val p = (0 until pointerCount).map { getPosition(it) }
    return floatArrayOf(p.map { it[0] }.average().toFloat(), p.map { it[1] }.average().toFloat())
  }

  private fun spread(): FloatArray {
    if (pointerCount < 2) return floatArrayOf(1f, 0f)
    val a = getPosition(0)
    val b = getPosition(1)
    return floatArrayOf(hypot(b[0] - a[0], b[1] - a[1]), Math.toDegrees(atan2(b[1] - a[1], b[0] - a[0]).toDouble()).toFloat())
  }

  fun hasClicked() = actionMasked == MotionEvent.ACTION_UP && Gesture.isClick(event)

  fun hasDoubleTapped() = hasClicked() && Gesture.isDoubleTap(event)

  /** A point the gesture turns and scales about, as a handle dragged around a sprite's centre does. */
  private var fixedCenter: FloatArray? = null

  fun setFixedCenterPoint(x: Float, y: Float) { fixedCenter = floatArrayOf(x, y) }

  /** Whether pointer [index], on screen, lies in [rect] placed on screen by [transformation]. */
  fun isPositionHitting(index: Int, rect: MultiRect, transformation: Transformation): Boolean {
    val point = floatArrayOf(event.getX(index), event.getY(index))
    transformation.obtainInverted().apply { mapPoints(point) }.recycle()
    return rect.contains(point[0], point[1])
  }

  /** The change since the gesture's last checkpoint, in this event's space. */
  fun obtainTransformDifference(): Difference {
    val start = if (toImage == null) Gesture.screenStart else Gesture.imageStart
    val now = center()
    fixedCenter?.let { (cx, cy) ->
      val startAngle = atan2(start[1] - cy, start[0] - cx)
      val distance = hypot(now[0] - cx, now[1] - cy)
      return Difference(0f, 0f, distance / hypot(start[0] - cx, start[1] - cy).coerceAtLeast(1e-3f),
        Math.toDegrees((atan2(now[1] - cy, now[0] - cx) - startAngle).toDouble()).toFloat(), distance, now, floatArrayOf(cx, cy))
    }
    val spread = spread()
    return Difference(now[0] - start[0], now[1] - start[1], spread[0] / start[2].coerceAtLeast(1e-3f), spread[1] - start[3], spread[0])
  }

  fun recycle() = event.recycle()

  /** [position] is where the pointers are now, [center] the point the gesture turns about. */
  class Difference(val xDiff: Float, val yDiff: Float, val scale: Float, val angleDiff: Float, val distance: Float,
                   val position: FloatArray? = null, val center: FloatArray? = null) : Recyclable

  private object Gesture {
    var screenStart = FloatArray(4)
    var imageStart = FloatArray(4)
    private var downTime = 0L
    private var downX = 0f
    private var downY = 0f
    private var lastClick = 0L

    fun checkpoint(e: TransformedMotionEvent) {
      val c = e.center(); val s = e.spread()
      imageStart = floatArrayOf(c[0], c[1], s[0], s[1])
      val sc = e.screenEvent.center(); val ss = e.screenEvent.spread()
      screenStart = floatArrayOf(sc[0], sc[1], ss[0], ss[1])
      if (e.actionMasked == MotionEvent.ACTION_DOWN) {
        downTime = e.event.eventTime; downX = e.event.x; downY = e.event.y
      }
    }

    fun isClick(e: MotionEvent) =
      e.eventTime - downTime < ViewConfiguration.getTapTimeout() * 2 && hypot(e.x - downX, e.y - downY) < 20f

    fun isDoubleTap(e: MotionEvent): Boolean {
      val double = e.eventTime - lastClick < ViewConfiguration.getDoubleTapTimeout()
      lastClick = e.eventTime
      return double
    }
  }

  companion object {
    @JvmStatic fun obtain(event: MotionEvent, transformation: Transformation) =
      TransformedMotionEvent(MotionEvent.obtain(event), transformation.obtainInverted())
  }
}

/** How far the pointers lie beyond (x, y), along the line from the gesture's centre through (x, y). */
fun TransformedMotionEvent.Difference.orthogonalDistanceTo(x: Float, y: Float): Float {
  val (px, py) = position ?: return 0f
  val (cx, cy) = center ?: return 0f
  val length = hypot(x - cx, y - cy).coerceAtLeast(1e-3f)
  return ((px - x) * (x - cx) + (py - y) * (y - cy)) / length
}
