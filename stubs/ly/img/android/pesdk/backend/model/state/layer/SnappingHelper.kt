// Stand-in for the editor SDK's snapping helper: a dragged sprite sticks to the image's centre lines,
// padded edges and given angles until it is moved further than the snap range.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.abs
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.TransformedVector

/** Paddings are relative to the visible image's size; [rotationSnaps] are angles in degrees. */
class SnappingHelper(
  rangeInDp: Float,
  private val paddingLeft: Float, private val paddingTop: Float, private val paddingRight: Float, private val paddingBottom: Float,
  private val snapToHorizontalCenter: Boolean, private val snapToVerticalCenter: Boolean,
  private val rotationSnaps: FloatArray
) {
  private val range = rangeInDp * IMGLY.getResources().displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = range / 5 }
  private var lockedX: Float? = null
  private var lockedY: Float? = null
  var appliedOffsetX = 0f
    private set
  var appliedOffsetY = 0f
    private set

  fun reset() {
    lockedX = null
    lockedY = null
    appliedOffsetX = 0f
    appliedOffsetY = 0f
  }

  /** Whether the last mapping caught a snap point, moving the sprite by the applied offset. */
  fun hasOffset() = appliedOffsetX != 0f || appliedOffsetY != 0f

  /** Where the sprite's centre is on a snap point: its centre, edges and the paddings, by the sprite's half size. */
  private fun points(start: Float, end: Float, paddingStart: Float, paddingEnd: Float, center: Boolean, halfSize: Float) =
    listOfNotNull(
      (start + (end - start) * paddingStart + halfSize),
      (end - (end - start) * paddingEnd - halfSize),
      if (center) (start + end) / 2 else null)

  private fun xPoints(area: MultiRect, sprite: MultiRect) = points(area.left, area.right, paddingLeft, paddingRight, snapToHorizontalCenter, sprite.width() / 2)
  private fun yPoints(area: MultiRect, sprite: MultiRect) = points(area.top, area.bottom, paddingTop, paddingBottom, snapToVerticalCenter, sprite.height() / 2)

  /** A start position that lies on a snap point keeps to it. */
  fun mapXToSnapSystem(x: Float, area: MultiRect, sprite: MultiRect): Float = x.also { lockedX = xPoints(area, sprite).firstOrNull { abs(it - x) < 0.5f } }
  fun mapYToSnapSystem(y: Float, area: MultiRect, sprite: MultiRect): Float = y.also { lockedY = yPoints(area, sprite).firstOrNull { abs(it - y) < 0.5f } }
  fun mapRotationToSnapSystem(rotation: Float, distance: Float): Float = rotation

  fun mapXFromSnapSystem(x: Float, area: MultiRect, sprite: MultiRect): Float {
    val (value, locked, offset) = snap(x, lockedX, xPoints(area, sprite))
    lockedX = locked
    appliedOffsetX = offset
    return value
  }

  fun mapYFromSnapSystem(y: Float, area: MultiRect, sprite: MultiRect): Float {
    val (value, locked, offset) = snap(y, lockedY, yPoints(area, sprite))
    lockedY = locked
    appliedOffsetY = offset
    return value
  }

  /** A held point keeps the value within the range; a new point within the range catches it and reports the jump. */
  private fun snap(value: Float, locked: Float?, points: List<Float>): Triple<Float, Float?, Float> {
    if (locked != null && abs(value - locked) <= range) return Triple(locked, locked, 0f)
    val caught = points.filter { abs(value - it) < range / 2 }.minByOrNull { abs(value - it) } ?: return Triple(value, null, 0f)
    return Triple(caught, caught, caught - value)
  }

  /** Angles snap when [enabled], within the arc that the snap range spans at the pointers' [distance]. */
  fun mapRotationFromSnapSystem(rotation: Float, distance: Float, enabled: Boolean): Float {
    if (!enabled) return rotation
    val arc = Math.toDegrees((range / distance.coerceAtLeast(range)).toDouble()).toFloat()
    val turned = ((rotation % 360) + 360) % 360
    return rotationSnaps.firstOrNull { abs(it - turned) < arc }?.let { rotation + it - turned } ?: rotation
  }

  /** Lines through the sprite's centre along the axes it is held on, across the visible image. */
  fun drawSnappingGuides(canvas: Canvas, sprite: TransformedVector, spriteRect: MultiRect, rotatedSpriteRect: MultiRect, area: MultiRect) {
    if (lockedX != null) canvas.drawLine(spriteRect.centerX(), area.top, spriteRect.centerX(), area.bottom, paint)
    if (lockedY != null) canvas.drawLine(area.left, spriteRect.centerY(), area.right, spriteRect.centerY(), paint)
  }
}
