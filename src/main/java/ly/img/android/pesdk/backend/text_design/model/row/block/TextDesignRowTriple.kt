/*
 * Lays out a row's words as three pieces, two stacked rows beside one column row, scaled to fill
 * the row width. The stacked pair is fitted to a fixed height, then that stack and the third piece
 * are fitted side by side. The stack is rescaled to its fitted width, three frames are placed, and
 * size.height is set from the result.
 */
package ly.img.android.pesdk.backend.text_design.model.row.block

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

class TextDesignRowTriple(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    var orientation: Orientation = Orientation.left
) : TextDesignRow(words, width, attributes) {


    /**
     * left puts the stack at the left and the column at the right; right mirrors this.
     */
    enum class Orientation {
        right, left
    }

    companion object {
        /**
         * Reference height for the stack; the stacked pair is fitted into 95% of it, leaving the
         * rest as the gap between them.
         */
        const val DUMMY_ROW_HEIGHT = 1000f
        const val NUMBER_OF_ROWS = 3
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_ROWS = 0.05f
        /**
         * Fraction of size.width left between stack and column; at width 1000 that is a gap of 20.
         */
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_COLUMNS = 0.02f
    }

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        // No words gives no elements; the base getter then recalculates on each access.
        if (words.size <= 0) {
            return mutableListOf()
        }
        val items = words.joined(NUMBER_OF_ROWS)

        // Swap items for layout engine
        val wordsToLayout = when (orientation) {
            Orientation.left -> {
                arrayOf(
                    items[0],
                    items[1],
                    items[2]
                )
            }
            // Stacks pieces 1 and 2 and makes piece 0 the column, so slots 0 and 1 are always the
            // stack and slot 2 the column.
            Orientation.right -> {
                arrayOf(
                    items[1],
                    items[2],
                    items[0]
                )
            }
        }

        val font = DrawableFont(attributes.font)

        val measures = Array(wordsToLayout.size) {
            font.boundsOf(wordsToLayout[it], RENDER_FONT_SIZE)
        }

        // >> Calculate Layout
        // Stack: Fit small rows
        val stackedHeight = DUMMY_ROW_HEIGHT - DUMMY_ROW_HEIGHT * RELATIVE_OFFSET_BETWEEN_ROWS
        // The results are read here as the width and height of the first rect, then of the second.
        val stackedRows = TextDesignUtils.fitTwoInHeight(
            expectedHeight = stackedHeight,
            rect1width = measures[0].width,
            rect1height = measures[0].height,
            rect2width = measures[1].width,
            rect2height = measures[1].height
        )

        // Column widths
        val columnRows = TextDesignUtils.fitTwoInWidth(
            expectedWidth = size.width - RELATIVE_OFFSET_BETWEEN_COLUMNS * size.width,
            rect1width = stackedRows[0],
            rect1height = DUMMY_ROW_HEIGHT,
            rect2width = measures[2].width,
            rect2height = measures[2].height
        )

        // Scale Stack to Column Width
        val scaleFactor = columnRows[0] / stackedRows[0]
        // Scales all four stack values so the stack width matches its fitted column width, e.g. a
        // fitted 400 over 800 halves them.
        stackedRows.forEachIndexed { index, fl -> stackedRows[index] = fl * scaleFactor }


        // Position
        val row1left: Float
        val row2left: Float
        when (orientation) {
            Orientation.left -> {
                row1left = 0f
                row2left = 0f + columnRows[0] + RELATIVE_OFFSET_BETWEEN_COLUMNS * size.width
            }
            Orientation.right -> {
                row1left = 0f + columnRows[2] + RELATIVE_OFFSET_BETWEEN_COLUMNS * size.width
                row2left = 0f
            }
        }


        val rectRow0 = MultiRect.obtain().apply {
            left = row1left
            top = 0f
            right = left + stackedRows[0]
            bottom = top + stackedRows[1]
        }
        val rectRow1 = MultiRect.obtain().apply {
            left = row1left
            // The row gap is 5% of the fitted stack height.
            top = stackedRows[1] + columnRows[1] * RELATIVE_OFFSET_BETWEEN_ROWS
            right = left + stackedRows[2]
            bottom = top + stackedRows[3]
        }

        val rectRow2 = MultiRect.obtain().apply {
            left = row2left
            top = 0f
            right = left + columnRows[2]
            bottom = top + columnRows[3]
        }

        val textFrames = listOf(rectRow0, rectRow1, rectRow2)

        // Update view size
        size.height = columnRows[1] + columnRows[1] * RELATIVE_OFFSET_BETWEEN_ROWS

        // Element i pairs wordsToLayout[i] with frame i, so both must keep the stack, stack,
        // column order.
        return MutableList(NUMBER_OF_ROWS) {
            TextDesignElement(
                wordsToLayout[it],
                textFrames[it],
                attributes.font,
                fixOffset = true
            )
        }
    }
}
