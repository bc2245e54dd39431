/*
 * This bounding box gains two arrow thumbs, centred above and below it, for resizing a background.
 * The thumbs stay hidden and untouchable until enableBackgroundAdjustThumbs is turned on. setSize
 * records the requested size, and onSize uses it to place the thumbs at a gap derived from the
 * larger side. Both thumbs carry the same ELEMENT_ADJUST_BACKGROUND id, so a touch on either one
 * is reported the same way.
 */
package ly.img.android.pesdk.ui.layer

import kotlin.math.max

import ly.img.android.pesdk.kotlin_extension.butMin

class ScaleBackgroundBoundingBoxUIElement(
        mode: Int
) : BoundingBoxUIElement() {

    /**
     * There are exactly two thumbs, one above and one below. They start invisible and untouchable,
     * which matches the false default of the enable flag.
     */
    protected val arrowThumbs = (0 until 2).map {
        ArrowThumbUIElement(
                ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER,
                mode
        ).also {
            it.width = uiDensity * LINE_LENGTH_IN_DP
            it.touchable = false
            it.visible = false
        }
    }.alsoAddTo(elements)

    /**
     * Factor between background size and bounding box size.
     *
     * @default 0.1
     */
    var relativeBackgroundSize: Float = 0.1f

    /**
     * If this is true,
     * the background can be size by two arrows on top and bottom of the bounding box
     * otherwise they are hidden
     */
    var enableBackgroundAdjustThumbs = false
        set(value) {
            // Visibility is toggled only when the value changes. Because the thumbs start hidden
            // and the field starts false, both stay in step.
            if (value != field) {
                arrowThumbs.forEach {
                    it.visible = value
                    it.touchable = value
                }
            }
            field = value
        }

    protected var actualWidth = 0f
    protected var actualHeight = 0f

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)
        // With an actual size of 400x200 and a factor of 0.1, the gap is 40. If minHeight is
        // larger, for example 60, minHeight is used instead.
        val size = (max(actualWidth, actualHeight) * relativeBackgroundSize).butMin(minHeight)

        arrowThumbs[0].apply {
            x = width / 2f
            y = 0f - size
        }
        arrowThumbs[1].apply {
            x = width / 2f
            y = height + size
            // The lower thumb is turned 180 degrees so it faces the opposite way to the upper one.
            rotation = 180f
        }
    }

    override fun setSize(width: Float, height: Float) {
        // The size is kept in its own fields because onSize reads these fields, not its own
        // arguments, for the background gap.
        actualWidth = width
        actualHeight = height
        super.setSize(width, height)
    }


    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP = 28f
        @JvmStatic
        val ELEMENT_ADJUST_BACKGROUND = UIGroupElement.generateID()
    }

    init {
        // minHeight grows by one thumb length. Since onSize clamps the gap to minHeight, the
        // thumbs never sit closer than this.
        minHeight += uiDensity * LINE_LENGTH_IN_DP
        arrowThumbs[0].id = ELEMENT_ADJUST_BACKGROUND
        arrowThumbs[1].id = ELEMENT_ADJUST_BACKGROUND
    }
}
