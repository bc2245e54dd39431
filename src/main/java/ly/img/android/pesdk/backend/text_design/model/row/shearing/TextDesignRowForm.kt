/*
 * Draws a row with no text: one or two horizontal bars across its full width, skewed by the
 * shearing angle like the sheared text rows. The height is split into equal bands, with bars on
 * the even bands and gaps on the odd ones. A punctuated bar is drawn as a run of dashes. The row
 * returns no layout elements, so render alone draws it.
 */
package ly.img.android.pesdk.backend.text_design.model.row.shearing

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/** A row without text: one or two bars, sheared like the text rows; a punctuated bar is dashed. */
class TextDesignRowForm(width: Float, height: Float, shearingAngle: Float, private val type: FormType) :
  TextDesignRow(Words(), width, TextDesignAttributes.DUMMY) {

  enum class FormType { rect, doubleRect, doubleRectFirstPunctuated, doubleRectSecondPunctuated }

  init {
    this.shearingAngle = shearingAngle
    size.height = height
  }

  override fun calculateLayoutElements(): MutableList<TextDesignElement> = mutableListOf()

  override fun render(canvas: Canvas) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = attributes.tintColor }
    val bars = if (type == FormType.rect) 1 else 2
    // Bars and gaps share the height equally: with two bars and a height of 30 there are three
    // bands of 10, so the bars span 0–10 and 20–30.
    val barHeight = size.height / (bars * 2 - 1)
    canvas.save()
    // A horizontal skew with factor tan(angle): at 45° each point moves right by its own y.
    canvas.skew(Math.tan(Math.toRadians(shearingAngle.toDouble())).toFloat(), 0f)
    for (bar in 0 until bars) {
      val top = bar * barHeight * 2
      val dashed = (bar == 0 && type == FormType.doubleRectFirstPunctuated) || (bar == 1 && type == FormType.doubleRectSecondPunctuated)
      // Each dash and each gap is barHeight long, and only whole periods are drawn: a width of 100
      // with a bar height of 10 gives 5 dashes and no partial one.
      if (!dashed) canvas.drawRect(0f, top, size.width, top + barHeight, paint)
      else for (x in 0 until (size.width / (barHeight * 2)).toInt()) canvas.drawRect(x * barHeight * 2, top, x * barHeight * 2 + barHeight, top + barHeight, paint)
    }
    canvas.restore()
  }
}
