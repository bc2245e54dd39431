/*
 * Draws one L-shaped corner handle as a stroked path, its size fixed by the companion's dp values
 * times density. The path is built once in init from the width and height getters, and the type
 * adds 0, 90, 180 or 270 degrees to the inherited rotation so one shape serves all four corners.
 * Touch distance is measured from the local origin to the touch mapped into this element's space.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.core.content.res.ResourcesCompat

import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

class EdgeUIElement(val type: Type) : TouchableUIElement() {

    companion object {

        @JvmField
        var EDGE_WIDTH_IN_DP = 14F

        @JvmField
        var EDGE_HEIGHT_IN_DP = 14F

        @JvmField
        var EDGE_COLOR = ResourcesCompat.getColor(IMGLY.getResources(), R.color.imgly_sprite_handle_thumb_color, IMGLY.getAppContext().theme)

    }

    enum class Type {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private var rotationValue = 0f
    private val path = Path()
    init {
        touchable = true
        paint.color = EDGE_COLOR
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = uiDensity * TransformUILayer.EDGE_THICKNESS
        // Starts at the bottom-left, goes up to the origin, then across to the top-right, forming
        // the corner's two arms.
        path.moveTo(0f, height)
        path.lineTo(0f, 0f)
        path.lineTo(width, 0f)
    }

    override var rotation: Float
        get() = super.rotation + when (type) {
            Type.TOP_LEFT ->  0
            Type.TOP_RIGHT -> 90
            Type.BOTTOM_RIGHT -> 180
            Type.BOTTOM_LEFT -> 270
        }
        set(value) {
            rotationValue = value
        }

    /**
     * Size comes only from the companion values and setting either throws; since the path is built
     * in init, those values must be changed before an element is created.
     */
    override var height: Float
        get() = EDGE_HEIGHT_IN_DP * uiDensity
        set(value) = throw RuntimeException("Set height is not supported, change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")
    override var width: Float
        get() = EDGE_WIDTH_IN_DP * uiDensity
        set(value) = throw RuntimeException("Set width is not supported, change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")

    override fun getMainColor(): Int {
        return paint.color
    }

    internal override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val vector = TransformedVector.obtain()
        vector.updateTransformation(localTransformation)
        vector.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        val distance = VectorUtils.distance(0f, 0f, vector.sourcePositionX, vector.sourcePositionY)
        vector.recycle()
        return distance
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

}
