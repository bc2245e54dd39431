/*
 * Lays out all words as one line stretched to the row width, with optional insets above and below
 * adding to the row height.
 */
package ly.img.android.pesdk.backend.text_design.model.row.defaults

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignRowSingle(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes
) : TextDesignRow(words, width, attributes) {

    companion object {
        /** Font size is 1000px.
         * We recommend you always work with *RENDER_FONT_SIZE* when writing your layout */
        const val RENDER_FONT_SIZE = 1000f
    }

    /**
     * Extra space above and below the text.
     */
    protected var imageInsets: MultiRect = MultiRect.permanent(0f, 0f, 0f, 0f)

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        // Blank text yields no elements and leaves size.height unchanged.
        val word: String = (words.joined(1).firstOrNull() ?: "")
        if (word.isEmpty()) {
            return ArrayList()
        }
        val bounds = DrawableFont(attributes.font).boundsOf(word, RENDER_FONT_SIZE)

        // Scales the bounds uniformly to the frame width, e.g. 2000 by 400 bounds in a 500 wide
        // row become 500 by 100.
        bounds.scaleSize(textFrame.width() / bounds.width)

        size.height = bounds.height + imageInsets.top + imageInsets.bottom
        // textFrame already includes the insets in its height, so it is cut to the text height and
        // shifted below the top inset.
        val elementFrame = MultiRect.obtain(textFrame).also {
            it.height = bounds.height
            it.offset(0f, imageInsets.top)
        }

        return mutableListOf(
            TextDesignElement(
                word,
                elementFrame,
                attributes.font,
                fixOffset = true
            )
        )
    }
}
