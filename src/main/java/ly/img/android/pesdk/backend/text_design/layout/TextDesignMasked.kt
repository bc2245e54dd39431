package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.type.Words

/** A design whose rows are text set into an image (a bubble, a watercolour stain), or cut out of it. */
abstract class TextDesignMasked : TextDesign {
  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  constructor(parcel: Parcel) : super(parcel)

  /** A square layout breaks the text into as many lines as a line has words, about. */
  open val squareLayout: Boolean
    get() = true

  protected val pseudoRandomAlignment = PseudoArrayRandom { arrayOf(Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT) }.alsoAddTo(seedPool)

  override fun maximumNumberOfLines(words: Words): Int =
    if (squareLayout) minimumNumberOfLines(words) else super.maximumNumberOfLines(words)

  /**
   * A row image: the text's insets relative to the row width (left, top, right, bottom), the image's
   * stretchable middle relative to its size, whether the row takes its text's height, and the least
   * height relative to the width.
   */
  enum class RowType(
    private val drawable: Int,
    private val relativeInsets: RectF,
    val capInsets: MultiRect?,
    val sizeToFitContent: Boolean,
    val minimumHeightRatio: Float
  ) {
    speechBubble1(R.drawable.imgly_text_design_speech_bubble_1, RectF(0.1f, 0.1f, 0.1f, 0.25f), MultiRect.permanent(0.3f, 0.3f, 0.7f, 0.6f), true, 0.4f),
    speechBubble2(R.drawable.imgly_text_design_speech_bubble_2, RectF(0.12f, 0.12f, 0.12f, 0.3f), MultiRect.permanent(0.3f, 0.3f, 0.7f, 0.6f), true, 0.4f),
    speechBubble3(R.drawable.imgly_text_design_speech_bubble_3, RectF(0.1f, 0.25f, 0.1f, 0.1f), MultiRect.permanent(0.3f, 0.4f, 0.7f, 0.7f), true, 0.4f),
    speechBubble4(R.drawable.imgly_text_design_speech_bubble_4, RectF(0.15f, 0.15f, 0.15f, 0.3f), null, false, 0.6f),
    speechBubble5(R.drawable.imgly_text_design_speech_bubble_5, RectF(0.2f, 0.2f, 0.2f, 0.2f), null, false, 1f),
    watercolor1(R.drawable.imgly_text_design_watercolor_1, RectF(0.1f, 0.15f, 0.1f, 0.15f), null, true, 0.3f),
    watercolor2(R.drawable.imgly_text_design_watercolor_2, RectF(0.1f, 0.15f, 0.1f, 0.15f), null, true, 0.3f),
    watercolor3(R.drawable.imgly_text_design_watercolor_3, RectF(0.1f, 0.15f, 0.1f, 0.15f), null, true, 0.3f);

    val image: ImageSource? get() = ImageSource.create(drawable)

    /** The text's insets in a row of this width. */
    fun insets(width: Float): MultiRect =
      MultiRect.obtain(relativeInsets.left * width, relativeInsets.top * width, relativeInsets.right * width, relativeInsets.bottom * width)
  }
}
