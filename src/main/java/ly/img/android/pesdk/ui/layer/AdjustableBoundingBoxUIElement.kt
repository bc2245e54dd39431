/*
 * Extends the bounding box with two grab lines on its left and right sides, both carrying the
 * shared ELEMENT_ADJUST id so a touch on either reports the same handle; onSize first lays out the
 * base box, then recenters both lines vertically.
 */
package ly.img.android.pesdk.ui.layer

class AdjustableBoundingBoxUIElement : BoundingBoxUIElement() {

    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP = 28F
        @JvmField
        val ELEMENT_ADJUST = UIGroupElement.generateID()
    }

    protected val adjusterLines: List<LineUIElement> = List(2) {
        LineUIElement(EdgeUIElement.EDGE_COLOR, BoundingBoxUIElement.LINE_THICKNESS_IN_DP * 2).also {
            it.width = LINE_LENGTH_IN_DP * uiDensity
            it.touchable = true
            it.visible = true
            // Sets the pivot of the bounding box itself, the lines keep their own pivot
            relativePivot[0] = 0.5F
            relativePivot[1] = 0.5F
            it.rotation = 90F
        }
    }.alsoAddTo(elements)

    init {
        // Raises the minimum height by one grab-line length, for example by 56 at a density of 2.
        minHeight += LINE_LENGTH_IN_DP * uiDensity
        adjusterLines[0].id = ELEMENT_ADJUST
        adjusterLines[1].id = ELEMENT_ADJUST
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)

        adjusterLines[0].also {
            it.x = BoundingBoxUIElement.LINE_THICKNESS_IN_DP / 2f
            // Offsets each line by half its length from the vertical middle: a height of 200 and a
            // length of 56 give y = 72.
            it.y = (height) / 2 - it.width / 2f
        }
        adjusterLines[1].also {
            it.x = BoundingBoxUIElement.LINE_THICKNESS_IN_DP / 2f + width
            it.y = (height) / 2 - it.width / 2f
        }

    }

}
