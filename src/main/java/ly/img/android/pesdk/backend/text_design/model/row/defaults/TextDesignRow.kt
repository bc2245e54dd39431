package ly.img.android.pesdk.backend.text_design.model.row.defaults

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Base class for text design
 *
 * For each rows, challenge following questions: How many lines can it hold? How are lines placed?
 */
abstract class TextDesignRow(
    val words: Words,
    val width: Float,
    var attributes: TextDesignAttributes
) {
    companion object {
        /** Font size is 1000px.
         * We recommend you always work with *RENDER_FONT_SIZE* when writing your layout
         * and render text with font size of *RENDER_FONT_SIZE* in `render()`.
         * Matrixes will handle the font size scaling. */
        const val RENDER_FONT_SIZE = 1000f
    }

    var shearingAngle: Float = 0F

    /**
     * Size of the row. Extend size.height if necessary.
     */
    var size = SizeValue(width, 0f)

    /**
     * The layout is computed on the first read. An empty result is not cached, so it is recomputed
     * on every access.
     */
    protected var elements: List<TextDesignElement> = emptyList()
        get() {
            if (field.isEmpty()) {
                field = calculateLayoutElements()
            }
            return field
        }

    /**
     * This is built from the current size, so its height is zero until calculateLayoutElements
     * sets size.height.
     */
    protected open val frame: MultiRect
        get() = MultiRect.obtain(0f, 0f, size.width, size.height)

    protected open val textFrame: MultiRect
        get() = MultiRect.obtain(frame)

    /**
     * Calculate the elements and their frames.
     */
    protected abstract fun calculateLayoutElements(): List<TextDesignElement>

    /**
     * This recalculates even when elements are cached. Subclasses may update size.height as a side
     * effect.
     */
    fun layout() {
        this.elements = calculateLayoutElements()
    }
    /**
    *
    * :param: canvas. Canvas with pre-scaled matrix
    */
    open fun render(canvas: Canvas) {
        // save and restore keep each element's canvas changes from affecting the next element.
        elements.forEach { element ->
            canvas.save()
            val word = element.text
            val font = DrawableFont(element.font)

            val paint = TextPaint()
            paint.typeface = font.font

            // Convert text attributes to paint
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.textAlign = Paint.Align.LEFT
            paint.textAlign = attributes.alignment
            // Text is always drawn at 1000 units, and the canvas matrix scales it to the output
            // size.
            paint.textSize = RENDER_FONT_SIZE
            paint.color = attributes.textColor

            canvas.drawTextAccurateInFrame(
                text = word,
                paint = paint,
                rect = textFrame(element, RENDER_FONT_SIZE),
                fixOffset = element.fixOffset
            )

            canvas.restore()
        }
    }

    /**
     * We suggest to calculate the text frame of each element here instead of in `calculateLayoutElements`.
     * If so, you can change the frame while drawing and don't need to prepare dynamic states when calculating layout.
     * In addition you will work already with the correct scale.
     */
    open fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect {
        // This returns a copy, so subclasses and callers can modify it without touching
        // element.frame.
        return MultiRect.obtain(element.frame)
    }

    /* ***************************************************************************************** */
    // region Over-Render functions
    /* ***************************************************************************************** */

    open fun willRender(canvas: Canvas) {}
    open fun didRender(canvas: Canvas) {}
    // endregion
}
