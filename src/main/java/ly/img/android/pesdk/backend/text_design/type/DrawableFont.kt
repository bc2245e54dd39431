package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ScaleXSpan
import kotlin.LazyThreadSafetyMode
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * One paint and one path are shared by every measuring call, and each call sets the text size or
 * alignment first. The lazies use no locking, so an instance must not be used from several threads
 * at once.
 */
class DrawableFont(val font: Typeface) {

    constructor(font: FontAsset) : this(font.typeface)

    /**
     * Reused by boundsOf to hold the text outline, so measuring does not allocate a new path each
     * time.
     */
    val dummyMeasurePath: Path by lazy(LazyThreadSafetyMode.NONE) { Path() }

    val paint: TextPaint by lazy(LazyThreadSafetyMode.NONE) {
        TextPaint().apply {
            typeface = font
            isAntiAlias = true
            isFilterBitmap = true
            textAlign = Paint.Align.LEFT
        }
    }

    fun fontMetrics(textSize: Float): Paint.FontMetrics {
        val paint = paint
        paint.textSize = textSize
        paint.textAlign = Paint.Align.LEFT

        return paint.fontMetrics
    }

    /**
     * Calculate the bounds of a single line of text with the given [textSize].
     *
     * @param text needs to be a single line of text.
     * @param textSize size of the text in px
     */
    fun approximatelyBoundsOf(text: String, textSize: Float,
                              destinationRect: Rect = RectRecycler.obtain()): Rect {
        val paint = paint
        paint.textSize = textSize
        paint.getTextBounds(text, 0, text.length, destinationRect)
        // Leaves the shared paint left-aligned for later callers, since boundsOf may have set
        // another alignment.
        paint.textAlign = Paint.Align.LEFT

        return destinationRect
    }

    /**
     * Get the path of a single line of text with the given [textSize] and compute its bounds.
     *
     * @param heightScale multiplies the height by this value
     * @param alignment one of the [Paint.Align] options, applied to the paint before measuring.
     */
    fun boundsOf(text: String, textSize: Float,
                 destinationRect: MultiRect = MultiRect.obtain(),
                 heightScale: Float = 1.0f,
                 alignment: Paint.Align = Paint.Align.LEFT): MultiRect {
        val paint = paint
        paint.textSize = textSize
        paint.textAlign = alignment
        // The text is laid out at origin (0, 0) on the baseline, so glyph parts above the baseline
        // get negative top values.
        paint.getTextPath(text, 0, text.length, 0f, 0f, dummyMeasurePath)
        dummyMeasurePath.computeBounds(destinationRect, true)

        // Only the height is scaled; the width stays as measured.
        if (heightScale != 1f) {
            destinationRect.height = destinationRect.height * heightScale
        }

        return destinationRect
    }

    /**
     * Calculate the horizontal size in px of a [Paint.measureText]
     */
    fun widthOf(text: String, textSize: Float): Float {
        paint.textSize = textSize
        return paint.measureText(text)
    }

    /**
     * Creates a new TextPaint set up like this font's own paint.
     *
     * @param params provide a closure to adjust the params of the paint
     */
    fun createTextPaint(params: (Paint.() -> Unit) = {}) = TextPaint().apply {
        typeface = font
        isAntiAlias = true
        isFilterBitmap = true
        textAlign = Paint.Align.LEFT
        params()
    }


    companion object {
        const val NON_BREAKING_SPACE = "\u00A0"

        /**
         * Inserts a non-breaking space between every two characters and scales it horizontally
         * by [letterSpacing] to simulate letter spacing.
         */
        @JvmStatic
        fun letterSpaceSpanable(text: CharSequence, letterSpacing: Float): Spannable =
            (if (text is SpannableStringBuilder) text else SpannableStringBuilder(text)).apply {
                for (i in (this.length - 1) downTo 1) {
                    // The span covers only the inserted space.
                    insert(i, DrawableFont.NON_BREAKING_SPACE).setSpan(
                            ScaleXSpan(letterSpacing), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
    }
}
