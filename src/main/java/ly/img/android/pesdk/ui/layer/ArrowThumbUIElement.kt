/*
 * Draws a touchable thumb from a drawable resource, sized to the decoded bitmap and pivoted at its
 * center or its bottom middle depending on the alignment. Touch handling ranks it by the distance
 * between the touch and its local origin, computed with a pooled vector that is recycled after
 * use.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import ly.img.android.ResourcesProvider
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

class ArrowThumbUIElement(val type: THUMB_ALIGNMENT, resId: Int) : TouchableUIElement() {

    companion object {

        @JvmField
        var MAIN_COLOR = Color.WHITE

    }

    enum class THUMB_ALIGNMENT {
        CENTER,
        BOTTOM
    }

    /**
     * Decoded once at construction; its pixel size becomes the element's width and height.
     */
    private val paddingThumpBitmap: Bitmap = BitmapFactoryUtils.decodeResource(ResourcesProvider.getResources(), resId)

    init {
        when (type) {
            THUMB_ALIGNMENT.CENTER -> {
                relativePivot[0] = 0.5f
                relativePivot[1] = 0.5f
            }
            THUMB_ALIGNMENT.BOTTOM -> {
                relativePivot[0] = 0.5f
                relativePivot[1] = 1f
            }
        }
        width = paddingThumpBitmap.width.toFloat()
        height = paddingThumpBitmap.height.toFloat()
        touchable = true
    }

    override fun getMainColor(): Int {
        return MAIN_COLOR
    }

    internal override fun getTouchDistance(vectorPos: TransformedVector): Float {
        // Maps the touch into this element's local space by setting it as the destination of a
        // vector that uses the local transformation, then reading back the source coordinates.
        val vector = TransformedVector.obtain()
        vector.updateTransformation(localTransformation)
        vector.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        val distance = VectorUtils.distance(0f, 0f, vector.sourcePositionX, vector.sourcePositionY)
        vector.recycle()
        return distance
    }

    override fun onDraw(canvas: Canvas) {
        val width1 = paddingThumpBitmap.width
        val height = paddingThumpBitmap.height
        // Pooled rectangle covering the full bitmap, recycled right after drawing.
        val rect = MultiRect.obtain(0, 0, width1, height)
        canvas.drawBitmap(paddingThumpBitmap, null, rect, paint)
        rect.recycle()
    }

}
