@file:JvmName("TextDesignDrawExtensionsKt")

package ly.img.android.pesdk.backend.text_design.kotlin_extension

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.DrawableFont

/**
 * Bounds are measured at this fixed size and then scaled. For example, a width of 2000 drawn into
 * a 100 wide frame gives a scale of 0.05.
 */
private const val RENDER_FONT_SIZE = 1000f

/**
 * Draw the text within an exact defined frame
 * Calculates the correct position and the correct ratio of the given text
 */
fun Canvas.drawTextAccurateInFrame(text: String, paint: Paint, rect: MultiRect, fixOffset: Boolean = false) {
  // save and restore keep the translate and scale from leaking into later draws.
  save()
  val font = DrawableFont(paint.typeface)
  val bounds = font.boundsOf(text, RENDER_FONT_SIZE, alignment = paint.textAlign)
  // Height follows the same factor, so only the frame width is matched exactly.
  val scale = rect.width / bounds.width

  translate(rect.left, rect.top)
  scale(scale, scale)
  // This shifts the glyph box's top-left corner onto the frame corner instead of the text origin.
  if (fixOffset) translate(-bounds.left, -bounds.top)
  drawText(text, 0f, 0f, paint)
  restore()
}

/** The same, called with the canvas; a leading space counts as the text's start unless [acceptSpaceAsStart] is false. */
@JvmName("drawTextAccurateInFrameOf")
fun drawTextAccurateInFrame(canvas: Canvas, text: String, paint: Paint, frame: MultiRect, acceptSpaceAsStart: Boolean = false) =
  canvas.drawTextAccurateInFrame(text, paint, frame, fixOffset = !acceptSpaceAsStart)
