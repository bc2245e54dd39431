/*
 * Lays out a rectangular selection frame made of four touchable corner handles and four connecting
 * lines, all held as children in elements. The reported world size includes padding on every side,
 * the minimum size leaves room for two corners plus gaps, and the pivot is centered. Each onSize
 * call first moves the corners to the new size, then reads their local bounds to place the lines
 * between them.
 */
package ly.img.android.pesdk.ui.layer

open class BoundingBoxUIElement : UIGroupElement() {

    companion object {
        @JvmStatic
        val PADDING_IN_DP = 8F
        @JvmStatic
        val EDGE_LINE_GAP_IN_DP = 5F
        @JvmStatic
        val LINE_THICKNESS_IN_DP = 2F

        @JvmStatic
        val ELEMENT_TOP_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_TOP_RIGHT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_RIGHT = UIGroupElement.generateID()
    }

    private val edgeTopLeft: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.TOP_LEFT).also {
        it.id = ELEMENT_TOP_LEFT
    }.alsoAddTo(elements)
    private val edgeTopRight: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT).also {
        it.id = ELEMENT_TOP_RIGHT
    }.alsoAddTo(elements)
    private val edgeBottomLeft: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT).also {
        it.id = ELEMENT_BOTTOM_LEFT
    }.alsoAddTo(elements)
    private val edgeBottomRight: TouchableUIElement = EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT).also {
        it.id = ELEMENT_BOTTOM_RIGHT
    }.alsoAddTo(elements)
    /**
     * Index 0 is the top line, 1 the bottom, 2 the left and 3 the right, as assigned in onSize.
     */
    private val lines: List<LineUIElement> = List(4) {
        LineUIElement(thickness = LINE_THICKNESS_IN_DP)
    }.alsoAddTo(elements)

    /**
     * The getter adds the padding on both sides, so at a density of 2 it returns the stored width
     * plus 32; the setter stores the raw value.
     */
    override var worldWidth: Float
        get() = super.worldWidth + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldWidth = value
        }
    override var worldHeight: Float
        get() = super.worldHeight + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldHeight = value
        }

    init {
        // Two corner handles plus a gap beside each: 14 dp corners and 5 dp gaps give 38 dp, or 76
        // at a density of 2.
        minWorldWidth = (EdgeUIElement.EDGE_WIDTH_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity
        minWorldHeight = (EdgeUIElement.EDGE_HEIGHT_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity
        relativePivot[0] = 0.5f
        relativePivot[1] = 0.5f
    }

    override fun onSize(width: Float, height: Float) {
        // The top-left corner keeps its position; only the other three follow the new size, so
        // they must be moved before their bounds are read below.
        edgeTopRight.x = width
        edgeTopRight.y = 0f

        edgeBottomRight.x = width
        edgeBottomRight.y = height

        edgeBottomLeft.x = 0f
        edgeBottomLeft.y = height

        lines[0].also {
            // Each line spans between two corners, inset by the gap at both ends; the bounds come
            // from a pool and are recycled once read.
            val l = edgeTopLeft.obtainLocalBounds()
            val r = edgeTopRight.obtainLocalBounds()
            it.setPos(l.right + EDGE_LINE_GAP_IN_DP * uiDensity, l.top, r.left - EDGE_LINE_GAP_IN_DP * uiDensity, r.top, LineUIElement.ThicknessDirection.TOP)
            l.recycle()
            r.recycle()
        }

        lines[1].also {
            val bl = edgeBottomLeft.obtainLocalBounds()
            val br = edgeBottomRight.obtainLocalBounds()
            it.setPos(bl.right + EDGE_LINE_GAP_IN_DP * uiDensity, bl.bottom, br.left - EDGE_LINE_GAP_IN_DP * uiDensity, br.bottom, LineUIElement.ThicknessDirection.TOP)
            bl.recycle()
            br.recycle()
        }

        lines[2].also {
            val tl = edgeTopLeft.obtainLocalBounds()
            val bl = edgeBottomLeft.obtainLocalBounds()
            it.setPos(tl.left, tl.bottom + EDGE_LINE_GAP_IN_DP * uiDensity, bl.left, bl.top - EDGE_LINE_GAP_IN_DP * uiDensity, LineUIElement.ThicknessDirection.TOP)
            tl.recycle()
            bl.recycle()
        }

        lines[3].also {
            val tr = edgeTopRight.obtainLocalBounds()
            val br = edgeBottomRight.obtainLocalBounds()
            // Runs upward from the bottom-right corner to the top-right corner, whereas the left
            // line runs top to bottom.
            it.setPos(br.right, br.top -  EDGE_LINE_GAP_IN_DP * uiDensity, tr.right, tr.bottom + EDGE_LINE_GAP_IN_DP * uiDensity, LineUIElement.ThicknessDirection.TOP)
            tr.recycle()
            br.recycle()
        }

    }



}
