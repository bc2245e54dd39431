/*
 * Elements are hit-tested from screen coordinates. Each public overload wraps the point in a
 * pooled vector, calls the internal overload and recycles the vector. Subclasses give a distance
 * in local units through getTouchDistance. getTouchDistanceInPixel maps it through the inverted
 * local transformation, and isTouchInsideTolerance compares the result with the tolerance scaled
 * by uiDensity. An untouchable element reports Float.MAX_VALUE, and canRespondToTouchAt also
 * checks touchable.
 */
package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.utils.TransformedVector

abstract class TouchableUIElement : UIElement() {
    /**
     * Touch is off by default, so a new element ignores touches until this is enabled.
     */
    var touchable: Boolean = false

    /**
     * The id stays -1 until it is assigned.
     */
    var id: Int = -1

    fun canRespondToTouchAt(x: Float, y: Float): Boolean {
        val ml = obtainLocalToWorldTransformedVector()
        ml.setDestinationPosition(x, y)
        val canRespond = canRespondToTouchAt(ml)
        ml.recycle()
        return canRespond
    }

    internal open fun canRespondToTouchAt(vectorPos: TransformedVector): Boolean {
        return touchable && isTouchInsideTolerance(vectorPos)
    }

    fun getTouchDistanceInPixel(x: Float, y: Float): Float {
        val ml = obtainLocalToWorldTransformedVector()
        ml.setDestinationPosition(x, y)
        val touchDistance = getTouchDistanceInPixel(ml)
        ml.recycle()
        return touchDistance
    }

    internal open fun getTouchDistanceInPixel(vectorPos: TransformedVector): Float {
        return if (touchable) {
            val touchDistance = getTouchDistance(vectorPos)
            val inverted = invertedLocalTransformation
            // mapRadius turns the local distance into pixels, so elements with different
            // transformations can be compared.
            return inverted.mapRadius(touchDistance)
        } else Float.MAX_VALUE
    }

    open fun isTouchInsideTolerance(x: Float, y: Float): Boolean {
        val ml = obtainLocalToWorldTransformedVector()
        ml.setDestinationPosition(x, y)
        val touchIsIn = isTouchInsideTolerance(ml)
        ml.recycle()
        return touchIsIn
    }

    internal open fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        val touchDistanceInPixel = getTouchDistanceInPixel(vectorPos)
        // With a 20dp tolerance and a density of 2 the limit is 40px. A distance of 40 passes and
        // 41 fails.
        return TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity >= touchDistanceInPixel
    }

    internal abstract fun getTouchDistance(vectorPos: TransformedVector): Float

    /**
     * These array overloads read only indices 0 and 1.
     */
    fun canRespondToTouchAt(screenPos: FloatArray): Boolean {
        return canRespondToTouchAt(screenPos[0], screenPos[1])
    }

    fun getTouchDistanceInPixel(screenPos: FloatArray): Float {
        return getTouchDistanceInPixel(screenPos[0], screenPos[1])
    }

    fun isTouchInsideTolerance(screenPos: FloatArray): Boolean {
        return isTouchInsideTolerance(screenPos[0], screenPos[1])
    }

    companion object {
        /**
         * This tolerance is mutable and shared. Changing it affects the hit areas of every
         * subclass at once.
         */
        @JvmField
        var TOUCH_TOLERANCE_IN_DP = 20f
    }
}
