/*
 * Draws one image, tinted with the attributes' text colour, as a text design row that has no
 * words. The row's height comes from the constructor, not from text. Layout produces a single
 * element that covers textFrame, and render draws the image into that same frame. The companion
 * object holds shared image sources for bundled drawables, and these can be passed as the image
 * argument.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * image defaults to decorative1; drawingModeAspectFit picks how the image is drawn into the frame.
 */
open class TextDesignRowSingleImage(
        width: Float,
        height: Float,
        protected var image: ImageSource = decorative1,
        protected var drawingModeAspectFit: Boolean = false)
    : TextDesignRow(Words(), width, TextDesignAttributes.DUMMY) {

    init {
        // Sets the row height from the constructor argument.
        size.height = height
    }

    /**
     * Produces one element with empty text, so the layout stays a single frame the size of
     * textFrame.
     */
    override fun calculateLayoutElements() =
            mutableListOf(TextDesignElement("", MultiRect.obtain(textFrame), attributes.font))

    override fun render(canvas: Canvas) {
        val imagePaint = Paint().also {
            it.isAntiAlias = true
            it.isFilterBitmap = true
            it.setTintColorFilter(attributes.textColor)
        }

        // If drawingModeAspectFit is true, the image is drawn with CENTER mode; otherwise it uses
        // FIT.
        canvas.drawImage(image, textFrame, imagePaint,
                if (drawingModeAspectFit) ImageDrawMode.CENTER else ImageDrawMode.FIT)
    }

    companion object {
        /**
         * Each constant wraps one bundled drawable resource and is created once, then shared by
         * every instance.
         */
        @JvmField val decorative1 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_01)
        @JvmField val decorative2 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_02)
        @JvmField val decorative3 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_05)
        @JvmField val decorative4 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_06)
        @JvmField val celebrate1 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_03)
        @JvmField val celebrate2 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_04)
        @JvmField val celebrate3 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_05)
    }
}
