package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextPaint
import kotlin.math.ceil
import kotlin.math.sqrt
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Text in several lines set into an image, inside the insets: each line fills the inner width, the
 * lines stacked with [glue] (relative to a line's height) between them. A masked row cuts the text
 * out of the image. [lines] is the line count, -1 for about the square root of the word count.
 * [yToHeightRatio] scales the text block's height, [minimumSizeRelativeToImage] is the least row
 * height, and [jumpToNextOnNoGrow] moves a word to the next line when the line would not grow.
 */
class TextDesignRowMultiline(
  words: Words,
  width: Float,
  textAttributes: TextDesignAttributes,
  private val sourceImage: ImageSource?,
  private val insets: MultiRect,
  private val textPoolInsets: MultiRect? = null,
  private val lines: Int = -1,
  private val glue: Float = 0f,
  private val sizeToFitContent: Boolean = false,
  private val yToHeightRatio: Float = 1f,
  private val minimumSizeRelativeToImage: Float = 0f,
  private val jumpToNextOnNoGrow: Boolean = false
) : TextDesignRow(words, width, textAttributes) {

  /** Text drawn in the tint's contrast colour instead of the text colour. */
  var isAutoAdjustTextColor = true

  /** The text cut out of the image rather than drawn on it. */
  var isMasked = false

  private fun splitLines(): List<String> {
    val count = (if (lines > 0) lines else ceil(sqrt(words.size.toDouble())).toInt()).coerceIn(1, words.size.coerceAtLeast(1))
    val perLine = ceil(words.size / count.toDouble()).toInt().coerceAtLeast(1)
    return words.chunked(perLine).map { it.joinToString(" ") }
  }

  override fun calculateLayoutElements(): MutableList<TextDesignElement> {
    val innerWidth = width - insets.left - insets.right
    val font = DrawableFont(attributes.font)
    var top = insets.top
    val elements = splitLines().map { line ->
      val bounds = font.boundsOf(line, RENDER_FONT_SIZE)
      val height = bounds.height * innerWidth / bounds.width * yToHeightRatio
      TextDesignElement(line, MultiRect.obtain(insets.left, top, insets.left + innerWidth, top + height), attributes.font, fixOffset = true)
        .also { top += height * (1 + glue * attributes.lineSpacing) }
    }.toMutableList()
    val textHeight = top + insets.bottom
    val imageHeight = sourceImage?.size?.takeIf { !sizeToFitContent && it.width > 0 }?.let { width * it.height / it.width } ?: 0f
    size.height = maxOf(textHeight, imageHeight, minimumSizeRelativeToImage)
    return elements
  }

  override fun render(canvas: Canvas) {
    canvas.saveLayer(null, null)
    sourceImage?.bitmap?.let {
      canvas.drawBitmap(it, null, MultiRect.obtain(0f, 0f, size.width, size.height), Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = android.graphics.PorterDuffColorFilter(attributes.tintColor, PorterDuff.Mode.SRC_IN) })
    }
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = DrawableFont(attributes.font).font
      textAlign = attributes.alignment
      textSize = RENDER_FONT_SIZE
      color = if (isAutoAdjustTextColor) contrast(attributes.tintColor) else attributes.textColor
      if (isMasked) xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    elements.forEach { canvas.drawTextAccurateInFrame(it.text, paint, it.frame, it.fixOffset) }
    canvas.restore()
  }

  private fun contrast(color: Int) = if (android.graphics.Color.luminance(color) > 0.5f) android.graphics.Color.BLACK else android.graphics.Color.WHITE
}
