// Stand-in for the editor SDK's text sticker config: the text, its font, alignment and colours.
package ly.img.android.pesdk.backend.model.config

import android.graphics.Paint
import android.graphics.Typeface

class TextStickerConfig(var text: String, var align: Paint.Align, var font: FontAsset, var color: Int, var backgroundColor: Int) {
  val typeface: Typeface get() = font.typeface

  /** Reads the font file, so that drawing with it later doesn't wait for the disk. */
  fun loadExternalFont() {
    font.typeface
  }
}
