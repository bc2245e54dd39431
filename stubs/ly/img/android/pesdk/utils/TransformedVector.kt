// Stand-in for the editor SDK's transformed vector: a position, size pair and angle given relative to
// the image, mapped through the image transformation into source pixels.
package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.max
import ly.img.android.pesdk.backend.model.chunk.Transformation

class TransformedVector private constructor() {
  private val transformation = Transformation.obtain()
  private var width = 1f
  private var height = 1f
  var sourcePositionX = 0f
    private set
  var sourcePositionY = 0f
    private set
  var sourceWidth = 0f
    private set
  var sourceHeight = 0f
    private set
  var sourceRotation = 0f
    private set

  fun updateTransformation(transformation: Transformation, width: Float, height: Float) {
    this.transformation.set(transformation)
    this.width = width
    this.height = height
  }

  /** x, y relative to the image size; the two sizes relative to its longer side. */
  fun setRelativeSource(x: Double, y: Double, relativeWidth: Double, relativeHeight: Double, rotation: Float) {
    val points = floatArrayOf((x * width).toFloat(), (y * height).toFloat(), 0f, 0f, 1f, 0f)
    transformation.mapPoints(points)
    val scale = transformation.scale
    sourcePositionX = points[0]
    sourcePositionY = points[1]
    sourceWidth = (relativeWidth * max(width, height)).toFloat() * scale
    sourceHeight = (relativeHeight * max(width, height)).toFloat() * scale
    sourceRotation = rotation + Math.toDegrees(atan2(points[5] - points[3], points[4] - points[2]).toDouble()).toFloat()
  }

  fun recycle() {}

  companion object {
    @JvmStatic fun obtain() = TransformedVector()
  }
}
