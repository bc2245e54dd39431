/*
 * Lays out and draws a text row with one or two tinted images beside the text.
 * calculateLayoutElements keeps the parent's words element first and then adds one or two image
 * slots. The textFrame getter shrinks the text area by the image width on the image side or sides.
 * The imageSize getter scales the left image's size so the images and the measured text fit the
 * row width together. render expects the element order that layout produced: the words element,
 * then the first image slot, then an optional second one.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * leftImage gives the size of every image slot, including the right one; rightImage only decides
 * whether a second slot exists and what is drawn in it.
 */
open class TextDesignRowImage(
        words: Words,
        width: Float,
        attributes: TextDesignAttributes,
        var leftImage: ImageSource? = null,
        var rightImage: ImageSource? = null,
        var imagePosition: ImagePosition = ImagePosition.left)
    : TextDesignRowSingle(words, width, attributes) {

    /**
     * Only read when rightImage is null; with two images the layout is always one on each side.
     */
    enum class ImagePosition { left, right }

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        // The parent's elements come first, so elements[0] stays the words element that render
        // reads.
        val elements = super.calculateLayoutElements()

        val rect = MultiRect.obtain()
        rect.top = frame.top
        rect.left = frame.left
        rect.right = rect.left + imageSize.width
        rect.bottom = rect.top + imageSize.height

        // A single right-side image starts just after the narrowed text, e.g. frame width 300 and
        // image width 50 give a textFrame width of 250, so the rect moves from 0 to 250.
        if (rightImage == null && imagePosition == ImagePosition.right) {
            rect.offset(textFrame.width, 0f)
        }

        elements.add(TextDesignElement("stickerClock", rect, attributes.font))

        if (rightImage != null) {
            elements.lastOrNull()?.let {
                val rect2 = MultiRect.obtain(rect)
                // Aligns the second slot with the frame's right edge, e.g. 300 - 50 moves it to x
                // = 250.
                rect2.offset(frame.width - rect2.width, 0f)

                elements.add(TextDesignElement("stickerClock", rect2, attributes.font))
            }
        }

        return elements
    }

    override val textFrame: MultiRect
        get() {
            // Works on a separate rect so the parent's textFrame is not changed.
            val frame: MultiRect = MultiRect.obtain(super.textFrame)
            val imageSize = this.imageSize

            if (rightImage == null) {
                if (imagePosition == ImagePosition.left) {
                    frame.left += imageSize.width
                } else {
                    frame.right -= imageSize.width
                }
            } else {
                frame.left += imageSize.width
                frame.right -= imageSize.width
            }

            return frame
        }

    val imageSize: SizeValue
        get() {
            // The right image's own size is never read.
            val imageSize = leftImage?.size ?: ImageSize.ZERO

            // Measures the last entry of words.joined(1) at RENDER_FONT_SIZE to get the text's
            // share of the row.
            words.joined(1).lastOrNull()?.let {
                val bounds = DrawableFont(attributes.font).boundsOf(it, RENDER_FONT_SIZE)
                // Two images are fitted as one block twice as wide, then split back, e.g. a fitted
                // width of 100 becomes 50 per image.
                val imageWeight = if (rightImage == null) 1 else 2

                TextDesignUtils.fitTwoInWidth(frame.width, imageSize.width * imageWeight.toFloat(), imageSize.height.toFloat(), bounds.width, bounds.height).let {
                    return SizeValue(it[0] / imageWeight.toFloat(), it[1])
                }
            }

            // With no words to measure, the unscaled left image size is used, or zero when there
            // is no left image.
            return SizeValue(imageSize)
        }

    override fun render(canvas: Canvas) {
        // Needs at least two elements, so it depends on calculateLayoutElements having run.
        val wordsElement = elements[0]
        val wordsImageElement = elements[1]

        // Draw Words
        canvas.save()

        val text = wordsElement.text
        val drawableFont = DrawableFont(wordsElement.font)

        val textPaint = TextPaint()
        textPaint.typeface = drawableFont.font
        textPaint.isAntiAlias = true
        textPaint.isFilterBitmap = true
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textAlign = attributes.alignment
        textPaint.textSize = RENDER_FONT_SIZE
        textPaint.color = attributes.textColor
        val textFrame = textFrame(wordsElement, RENDER_FONT_SIZE)

        drawTextAccurateInFrame(canvas, text, textPaint, textFrame, acceptSpaceAsStart = true)

        // Undoes any canvas state changed while drawing text before the images are drawn.
        canvas.restore()

        // Draw Image
        val imagePaint = Paint()
        imagePaint.isAntiAlias = true
        imagePaint.isFilterBitmap = true
        // Tints the images with the text colour so they match the words.
        imagePaint.setTintColorFilter(attributes.textColor)

        // Slot elements[1] sits on the right when imagePosition is right and there is no
        // rightImage.
        leftImage?.let {
            val imageFrame = MultiRect.obtain(wordsImageElement.frame)
            canvas.drawImage(it, imageFrame, imagePaint, ImageDrawMode.FIT)
            imageFrame.recycle()
        }

        // A third element exists only if rightImage was set when layout ran.
        if (elements.size > 2) {
            val wordsImageElement2 = elements[2]
            val imageFrame2 = wordsImageElement2.frame
            // Moves the stored element's frame itself, not a copy, so its left edge is at the
            // words element's right edge.
            imageFrame2.offsetTo(elements[0].frame.right, imageFrame2.top)
            rightImage?.let {
                val imageFrame = MultiRect.obtain(imageFrame2)
                canvas.drawImage(it, imageFrame, imagePaint, ImageDrawMode.FIT)
                imageFrame.recycle()
            }
        }
    }
}
