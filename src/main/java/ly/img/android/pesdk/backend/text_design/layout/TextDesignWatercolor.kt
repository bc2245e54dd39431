/*
 * Configures a masked, centred text design that offers the same three watercolor row types to
 * every row, whatever its words. It reuses the speech bubble masked layout and overrides only
 * alignment, masking and the row type list.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignWatercolor : TextDesignMaskedSpeechBubble {
  /** Uses the default fonts */
  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
  /** Recreate object from parcel */
  constructor(parcel: Parcel) : super(parcel)

  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  override fun alignment() = Paint.Align.CENTER
  override fun isMasked(): Boolean = true

  /**
   * The words are ignored, so every row chooses from the same three types.
   */
  override fun rowTypes(words: Words): List<TextDesignMasked.RowType> {
    return possibleRowTypes
  }


  companion object {
    const val ID = "imgly_text_design_watercolor"

    /**
     * wolesbro is listed twice, so it takes two of the three font slots.
     */
    private val DEFAULT_FONT_IDENTIFIERS = listOf(
        "imgly_font_permanent_marker",
        "imgly_font_wolesbro",
        "imgly_font_wolesbro",
    )

    private val possibleRowTypes = listOf(
        TextDesignMasked.RowType.watercolor1,
        TextDesignMasked.RowType.watercolor2,
        TextDesignMasked.RowType.watercolor3,
    )

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignWatercolor> = object : Parcelable.Creator<TextDesignWatercolor> {
          override fun createFromParcel(source: Parcel) = TextDesignWatercolor(source)
          override fun newArray(size: Int): Array<TextDesignWatercolor?> = arrayOfNulls(size)
        }
  }
}
