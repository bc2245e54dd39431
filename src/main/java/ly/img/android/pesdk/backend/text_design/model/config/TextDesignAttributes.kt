/*
 * Mutable style settings for a text design row: font, colors, paint alignment and line spacing.
 */
package ly.img.android.pesdk.backend.text_design.model.config

import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * textColor defaults to the tintColor argument, so passing only tintColor sets both.
 */
data class TextDesignAttributes(
    var font: FontAsset,
    var tintColor: Int = Color.WHITE,
    var textColor: Int = tintColor,
    var alignment: Paint.Align = Paint.Align.LEFT,
    var lineSpacing: Float = 1f
) {
    companion object {
        @JvmField
        val DUMMY = TextDesignAttributes(
            font = FontAsset(identifier = "", baseURL = "")
        )
    }
}
