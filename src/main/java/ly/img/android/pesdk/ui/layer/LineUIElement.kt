/*
 * A thin touchable line is drawn as a horizontal stroke from its local origin out to its width,
 * and setPos then moves and turns it so it spans two points. The hit test maps the touch back into
 * the line's own transformation and measures how far the point lies above or below a band of the
 * line's height. Points past the ends, beyond the horizontal tolerance, count as out of reach. The
 * color property is copied into the paint on every draw, so a change shows on the next frame.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.core.content.res.ResourcesCompat

import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

class LineUIElement @JvmOverloads constructor(
        private val mainColor: Int = ResourcesCompat.getColor(PESDK.getAppResource(), R.color.imgly_sprite_handle_line_color, PESDK.getAppContext().theme),
        thickness: Float = TransformUILayer.EDGE_THICKNESS
) : TouchableUIElement() {
    override fun getMainColor() = mainColor
    var color = mainColor

    /**
     * The pivot starts at the local origin, and setPos later replaces its vertical part. Height
     * and stroke width both equal the thickness scaled by uiDensity.
     */
    init {
        pivotPoint[0] = 0f
        pivotPoint[1] = 0f
        height = thickness * uiDensity
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness * uiDensity
    }

    internal override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val src = TransformedVector.obtain()
        src.updateTransformation(localTransformation)
        src.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        // This is extra reach added at each end so that a short line still gets a usable target.
        // With a 40px tolerance and a width of 10 it is 30. With a width of 50 the result is
        // negative and is clamped to 0.
        val horizontalTouchTolerance = (TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity - width).butMin(0f)

        val horizontalDist = width + horizontalTouchTolerance
        val sourcePositionX = src.sourcePositionX
        val sdc = if (sourcePositionX >= -horizontalTouchTolerance && sourcePositionX <= horizontalDist) {
            // This is the vertical distance outside a band of half the height around height/2.
            // With a height of 4 and a local y of 5 it is |2-5|-2 = 1. Points inside the band come
            // out negative and are clamped to 0.
            val horizontalDistance = Math.abs(height / 2f - src.sourcePositionY) - height / 2f
            horizontalDistance.butMin(0f)
        } else {
            // This handles the case if it's outer the horizontal tolerance
            Float.MAX_VALUE
        }

        // The pooled vector must be recycled before returning, and only after its values are read.
        src.recycle()
        return sdc
    }

    override var width: Float
        get() = super.width
        set(width) {
            super.width = width
        }

    override fun onDraw(canvas: Canvas) {
        paint.color = color
        canvas.drawLine(0f, 0f, width, 0f, paint)
    }

    enum class ThicknessDirection {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * The direction decides both the y offset and the vertical pivot fraction. With CENTER, a
     * height of 4 and y1 = 10, y becomes 12 and the pivot becomes 0.5. The width becomes the
     * distance between the points, and the rotation becomes their angle plus 180.
     */
    fun setPos(x1: Float, y1: Float, x2: Float, y2: Float, type: ThicknessDirection) {
        x = x1
        val rad = when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> height / 2f
            ThicknessDirection.BOTTOM -> height
        }

        y = y1 + rad

        pivotPoint[1] = when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> 0.5f
            ThicknessDirection.BOTTOM -> 1f
        }

        width = VectorUtils.distance(x1, y1, x2, y2)
        rotation = VectorUtils.getAngle(x1, y1, x2, y2) + 180

    }

}
