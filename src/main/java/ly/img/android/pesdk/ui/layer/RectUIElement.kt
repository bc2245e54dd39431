/*
 * A touchable rectangle outline is stroked from its origin to its width and height, and turns
 * around its centre. Its hit test is all or nothing. It returns 0 when the touch falls inside a
 * box centred on x and y, and Float.MAX_VALUE otherwise. Each half-extent of that box is at least
 * the touch tolerance, so small rectangles stay easy to hit.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

class RectUIElement : TouchableUIElement() {
    override fun getMainColor() = paint.color

    /**
     * The relative pivot is set to the centre. The colour and the edge thickness come from the
     * TransformUILayer constants.
     */
    init {
        relativePivot[0] = 0.5f
        relativePivot[1] = 0.5f
        paint.color = TransformUILayer.LINE_COLOR
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity
    }

    internal override fun getTouchDistance(vectorPos: TransformedVector): Float {

        // Each half-extent is half the width or height but never less than the touch tolerance.
        // With a 40px tolerance and a width of 10, the box spans x-40 to x+40.
        val multiRect = MultiRect.obtain(
                x - (width / 2f).butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity),
                y - (height / 2f).butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity),
                x + (width / 2f).butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity),
                y + (height / 2f).butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity)
        )

        // The source position of the vector is checked against a box built from x and y.
        val touchInRectTolerance = multiRect.contains(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        // The pooled rect is recycled right after the containment test, and only the resulting
        // boolean is kept.
        multiRect.recycle()

        return if(touchInRectTolerance) 0f else Float.MAX_VALUE
    }


    override fun onDraw(canvas: Canvas) {

        canvas.drawRect(
                0f,
                0f,
                width,
                height,
                paint
        )
    }
}
