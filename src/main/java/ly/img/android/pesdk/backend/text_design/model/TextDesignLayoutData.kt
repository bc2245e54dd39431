package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/** The result of a text design's layout: the cleaned text, its lines, and the rows to draw on a sheet of the given width. */
data class TextDesignLayoutData(
  val inputText: String,
  val textLines: List<Words>,
  val relativeInsets: MultiRect,
  val relativeLineSpacing: Float,
  val finalTextRows: List<TextDesignRow>,
  val background: TextDesignBackground?,
  val sheetWidth: Float
)
