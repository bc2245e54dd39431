/*
 * Draws the text as one white filled glyph path, centered in the view, in place of the usual
 * TextView text drawing. Each draw rebuilds the path from the current typeface, text size and
 * text. The path is built at ten times the size and scaled back down.
 */
package ly.img.android.pesdk.ui.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.TextView

import ly.img.android.pesdk.backend.model.chunk.MultiRect

open class FontStyleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    init {
        // This only affects how the view is measured and laid out; the path drawing ignores font
        // padding.
        includeFontPadding = false
    }

    /**
     * These are fields so that every draw call reuses the same bounds, paint and path instead of
     * allocating new ones.
     */
    val drawBounds: MultiRect = MultiRect.obtain()
    val drawPaint = TextPaint()
    val drawPath = Path()

    override fun draw(canvas: Canvas) {
        drawPaint.typeface = typeface
        // The path is built at ten times the size and scaled back down for a smoother outline
        drawPaint.textSize = textSize * 10f
        drawPaint.color = Color.WHITE
        drawPaint.style = Paint.Style.FILL
        val string = text.toString()
        drawPaint.getTextPath(string, 0, string.length, 0f, 0f, drawPath)
        drawPath.computeBounds(drawBounds, false)
        // The scale pivots on the view center, so the shift below puts the path bounds' center
        // exactly at (width/2, height/2). A point p maps to w/2 + 0.1·(p + t − w/2). With t =
        // −left + (w − bw)/2 and p = left + bw/2, p + t equals w/2.
        canvas.scale(0.1f, 0.1f, width / 2f, height / 2f)
        canvas.translate(
            -drawBounds.getLeft() + (width - drawBounds.width) / 2f,
            -drawBounds.getTop() + (height - drawBounds.height) / 2f
        )
        canvas.drawPath(drawPath, drawPaint)
    }
}
