/*
 * Draws decorative images along the four edges of a text background, each in a strip that lies
 * inside the inset margin. Each background holds up to four optional images and a fill rate for
 * each. The relative insets are first converted to pixels. For every image that is present, render
 * cuts a strip from one side of the full frame and draws the image centered in it. The pooled
 * rectangles are taken at the start of render and handed back at the end, and the tinted paint is
 * kept per instance and reused between calls.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * The TextDesignEqualWidthBackground class represents the different equal with background for a Text object.
 *
 * @param topImage The image (optional) that is used for the top.
 * * @param leftImage The image (optional) that is used for the left.
 * * @param rightImage The image (optional) that is used for the right.
 * * @param bottomImage The image (optional) that is used for the bottom.
 * @param topImageFillRate The scaling of the top image.
 * @param leftImageFillRate The scaling of the left image.
 * @param rightImageFillRate The scaling of the right image.
 * @param bottomImageFillRate The scaling of the bottom image.
 */
class TextDesignEqualWidthBackground(val topImage: ImageSource? = null,
                                     val leftImage: ImageSource? = null,
                                     val rightImage: ImageSource? = null,
                                     val bottomImage: ImageSource? = null,
                                     val topImageFillRate: Float = 1f,
                                     val leftImageFillRate: Float = 1f,
                                     val rightImageFillRate: Float = 1f,
                                     val bottomImageFillRate: Float = 1f)
  : TextDesignBackground {

  /**
   * Holds four preset styles. Each preset draws its left and right images from the same drawable.
   * The second preset has no top image and the third has only top and bottom images; a missing
   * side is skipped and its fill rate stays at 1.
   */
  companion object {
    /**
     * All background styles that are provided by this SDK.
     */
    val backgrounds: Array<TextDesignEqualWidthBackground> = arrayOf(
        TextDesignEqualWidthBackground(
            topImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_1),
            leftImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_2),
            rightImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_2),
            bottomImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_3),
            topImageFillRate = 0.8f, leftImageFillRate = 0.6f,
            rightImageFillRate = 0.6f, bottomImageFillRate = 0.8f
        ),
        TextDesignEqualWidthBackground(
            leftImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background2_1),
            rightImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background2_1),
            bottomImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background2_2),
            leftImageFillRate = 0.6f, rightImageFillRate = 0.6f, bottomImageFillRate = 0.6f
        ),
        TextDesignEqualWidthBackground(
            topImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background3_1),
            bottomImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background3_2),
            topImageFillRate = 0.6f, bottomImageFillRate = 0.6f
        ),
        TextDesignEqualWidthBackground(
            topImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_1),
            leftImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_3),
            rightImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_3),
            bottomImage = ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_2),
            topImageFillRate = 0.1f, leftImageFillRate = 0.6f,
            rightImageFillRate = 0.6f, bottomImageFillRate = 0.6f
        )
    )
  }

  /**
   * Created on the first render and then reused. It is unsynchronized and render changes its color
   * filter, so one instance should not be rendered from two threads at once.
   */
  private val paint: Paint by lazy(LazyThreadSafetyMode.NONE) {
    Paint().apply {
      isFilterBitmap = true
      isAntiAlias = true
    }
  }

  /**
   * Draws top, left, right and bottom in that order, so a later strip paints over an earlier one
   * where corners overlap.
   */
  override fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect,
                      tintColor: Int, pseudoRandom: PseudoRandom) {
    // Converted with the width alone, so the top and bottom insets are also measured against the
    // width. For example, a width of 500 and a relative top inset of 0.2 give a top inset of 100
    // px.
    val insets = MultiRect.obtain(relativeInsets).scaleSize(size.width)
    val frame = MultiRect.obtain(0.0f, 0.0f, size.width, size.height)
    // Reads the lazy delegate once, so the rest of the method uses a plain local.
    val paint = paint
    paint.setTintColorFilter(tintColor)

    // One rectangle is shared by all four strips. Each block resets it from the frame first,
    // because otherwise the edge moved by the previous block would carry over.
    val drawRect = MultiRect.obtain()

    topImage?.let {
      canvas.drawImage(it, drawRect.apply {
        set(frame)
        // The strip runs from the top edge down to fill rate × top inset. With a 100 px inset and
        // a rate of 0.8 it covers y 0..80, which leaves the inner 20 px of the margin empty.
        bottom = frame.top + insets.top * topImageFillRate
      }, paint, ImageDrawMode.CENTER)
    }

    leftImage?.let {
      canvas.drawImage(it, drawRect.apply {
        set(frame)
        right = frame.left + insets.left * leftImageFillRate
      }, paint, ImageDrawMode.CENTER)
    }

    rightImage?.let {
      canvas.drawImage(it, drawRect.apply {
        set(frame)
        // Moves the left edge inward from the right side, so the strip hugs the right border.
        left = frame.right - insets.right * rightImageFillRate
      }, paint, ImageDrawMode.CENTER)
    }

    bottomImage?.let {
      canvas.drawImage(it, drawRect.apply {
        set(frame)
        top = frame.bottom - insets.bottom * bottomImageFillRate
      }, paint, ImageDrawMode.CENTER)
    }

    // Hands all three pooled rectangles back. They must not be used after this point.
    insets.recycle()
    frame.recycle()
    drawRect.recycle()
  }

}
