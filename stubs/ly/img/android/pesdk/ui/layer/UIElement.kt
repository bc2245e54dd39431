// Stand-in for the editor SDK's sprite UI element: a shape placed by position, rotation and pivot, drawn on the stage canvas.
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.TransformedVector

/**
 * The outermost element lies in world space (the image), which its world transformation puts on
 * screen; an element's own space, where it draws and lays out its children, is in screen pixels.
 * A child's x, y, size and rotation are in its group's own space.
 */
abstract class UIElement {
  val uiDensity: Float = IMGLY.getResources().displayMetrics.density
  val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  var visible = true
  var x = 0f
  var y = 0f
  open var rotation = 0f
  open var width = 0f
  open var height = 0f
  /** The point that x, y name and rotation turns about, relative to the size. */
  val relativePivot = floatArrayOf(0f, 0f)
  val pivotPoint get() = relativePivot
  var minWorldWidth = 0f
  var minWorldHeight = 0f
  var minHeight = 0f
  internal var parent: UIGroupElement? = null
  private val worldTransformation = Transformation.permanent()

  /** World units to screen pixels; a child's sizes are in pixels already. */
  private val scale get() = if (parent == null) worldTransformation.mapRadius(1f) else 1f

  open var worldWidth: Float
    get() = maxOf(width * scale, minWorldWidth)
    set(value) { width = value / scale }
  open var worldHeight: Float
    get() = maxOf(height * scale, minWorldHeight, minHeight)
    set(value) { height = value / scale }

  fun setWorldTransformation(transformation: Transformation) { worldTransformation.set(transformation) }

  fun setPos(x: Float, y: Float) {
    this.x = x
    this.y = y
  }

  open fun setSize(width: Float, height: Float) {
    this.width = width
    this.height = height
  }

  /** Lays the element out for its size in its own space. */
  open fun onSize(width: Float, height: Float) {}

  open fun getMainColor(): Int = paint.color

  protected abstract fun onDraw(canvas: Canvas)

  /** Own space to the parent's space (world space for the outermost element). */
  val localTransformation: Transformation
    get() {
      val toParent = 1 / scale
      return Transformation.obtain().apply {
        setTranslate(-relativePivot[0] * worldWidth, -relativePivot[1] * worldHeight)
        postScale(toParent, toParent)
        postRotate(rotation)
        postTranslate(x, y)
      }
    }

  val invertedLocalTransformation: Transformation get() = localTransformation.obtainInverted()

  /** The parent's space to the screen. */
  private fun parentToScreen(): Transformation = parent?.ownToScreen() ?: Transformation.obtain().also { it.set(worldTransformation) }

  internal fun ownToScreen(): Transformation = localTransformation.also { it.postConcat(parentToScreen()) }

  /** A vector from the space this element is placed in (source) to the screen (destination). */
  fun obtainLocalToWorldTransformedVector(): TransformedVector = TransformedVector.obtain().also { it.updateTransformation(parentToScreen()) }

  /** The element's bounds in its parent's space. */
  fun obtainLocalBounds(): MultiRect = localTransformation.mapRect(MultiRect.obtain(0f, 0f, worldWidth, worldHeight))

  private fun worldPosition() = floatArrayOf(x, y).also { point ->
    var group = parent
    while (group != null) {
      group.localTransformation.mapPoints(point)
      group = group.parent
    }
  }

  /** The position in world space. */
  val worldX get() = worldPosition()[0]
  val worldY get() = worldPosition()[1]

  fun draw(canvas: Canvas) {
    if (!visible) return
    onSize(worldWidth, worldHeight)
    canvas.save()
    if (parent == null) canvas.concat(worldTransformation)
    canvas.concat(localTransformation)
    onDraw(canvas)
    canvas.restore()
  }
}
