package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

/** One piece of text of a row, drawn into its frame with its font; fixOffset draws it from its glyphs' own top left. */
class TextDesignElement(val text: String, val frame: MultiRect, val font: FontAsset, val fixOffset: Boolean = false)
