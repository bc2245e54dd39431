// Stand-in for the editor SDK's transformed vector: a position, size pair, radius and angle in a source
// space (an image or an element's own space) and the same values mapped by a transformation.
package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * Keeps source-space position, size, rotation and radius, read or set in destination space through
 * its own Transformation: positions map through it or its inverse, sizes and radius scale by what
 * it makes of a radius of 1, and rotation adds the angle it turns the x axis. Relative values are
 * fractions of width and height, and sizes and radius are fractions of their shorter side.
 */
class TransformedVector() : Recyclable {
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
  var sourceRadius = 0f
    private set

  private val scale get() = transformation.mapRadius(1f)
  private val angle get() = floatArrayOf(0f, 0f, 1f, 0f).let { transformation.mapPoints(it); Math.toDegrees(atan2(it[3] - it[1], it[2] - it[0]).toDouble()).toFloat() }
  private val shortSide get() = min(width, height)

  /** The transformation maps the source space onto the destination; null leaves them alike. */
  fun updateTransformation(transformation: Transformation?, width: Float, height: Float) {
    updateTransformation(transformation)
    this.width = width
    this.height = height
  }

  fun updateTransformation(transformation: Transformation?, width: Int, height: Int) =
    updateTransformation(transformation, width.toFloat(), height.toFloat())

  fun updateTransformation(transformation: Transformation?) {
    if (transformation == null) this.transformation.reset() else this.transformation.set(transformation)
  }

  /** x, y relative to the source size; the two sizes relative to its shorter side. */
  fun setRelativeSource(x: Double, y: Double, relativeWidth: Double, relativeHeight: Double, rotation: Float) {
    sourcePositionX = (x * width).toFloat()
    sourcePositionY = (y * height).toFloat()
    sourceWidth = (relativeWidth * shortSide).toFloat()
    sourceHeight = (relativeHeight * shortSide).toFloat()
    sourceRotation = rotation
  }

  fun setSource(x: Float, y: Float) {
    sourcePositionX = x
    sourcePositionY = y
  }

  fun setSourceRadius(radius: Float) { sourceRadius = radius }

  fun setRelativeSourceRadiusShortSide(radius: Double) { sourceRadius = (radius * shortSide).toFloat() }

  val relativeSourcePositionX get() = sourcePositionX / width.toDouble()
  val relativeSourcePositionY get() = sourcePositionY / height.toDouble()
  val relativeSourceWidthShortSide get() = sourceWidth / shortSide.toDouble()
  val relativeSourceHeightShortSide get() = sourceHeight / shortSide.toDouble()
  val relativeSourceRadiusShortSide get() = sourceRadius / shortSide.toDouble()

  private fun destination() = floatArrayOf(sourcePositionX, sourcePositionY).also { transformation.mapPoints(it) }

  val destinationPositionX get() = destination()[0]
  val destinationPositionY get() = destination()[1]
  var destinationWidth
    get() = sourceWidth * scale
    set(value) { sourceWidth = value / scale }
  var destinationHeight
    get() = sourceHeight * scale
    set(value) { sourceHeight = value / scale }
  var destinationRotation
    get() = sourceRotation + angle
    set(value) { sourceRotation = value - angle }
  val destinationRadius get() = sourceRadius * scale

  fun setDestinationPosition(x: Float, y: Float) {
    val point = floatArrayOf(x, y)
    transformation.obtainInverted().apply { mapPoints(point) }.recycle()
    setSource(point[0], point[1])
  }

  fun setDestination(x: Float, y: Float, width: Float = destinationWidth, height: Float = destinationHeight, rotation: Float = destinationRotation) {
    setDestinationPosition(x, y)
    destinationWidth = width
    destinationHeight = height
    destinationRotation = rotation
  }

  fun setDestinationPositionOffset(dx: Float, dy: Float) = setDestinationPosition(destinationPositionX + dx, destinationPositionY + dy)

  fun setDestinationRadius(radius: Float) { sourceRadius = radius / scale }

  companion object {
    @JvmStatic fun obtain() = TransformedVector()
  }
}
