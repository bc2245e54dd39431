/*
 * Builds an uppercase text design whose text rows all share one fixed shearing angle and which is
 * framed by two sheared form rows. The superclass lays out the text rows, and layoutRows then puts
 * a form row at each end of that list. Each form row's type is drawn from a random source
 * registered with the seed pool.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.shearing.TextDesignRowForm
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Creates rotated rows with a certain shearing.
 * The first and last row are special shearing forms.
 */
open class TextDesignRotated : TextDesign {
  /**
   * The source holds four form types. Each layoutRows call draws from it twice: the first draw
   * sets the top row and the second sets the bottom row.
   */
  private var pseudoRandomRowType = PseudoArrayRandom {
    arrayOf(
        TextDesignRowForm.FormType.rect,
        TextDesignRowForm.FormType.doubleRect,
        TextDesignRowForm.FormType.doubleRectFirstPunctuated,
        TextDesignRowForm.FormType.doubleRectSecondPunctuated,
    )
  }.alsoAddTo(seedPool)

  init {
    // The line spacing is tight and there is a top inset of 0.1. The other three insets are
    // cleared.
    relativeLineSpacing = 1 / 120f
    relativeInsets.top = 0.1f
    relativeInsets.left = 0f
    relativeInsets.bottom = 0f
    relativeInsets.right = 0f
  }

  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  constructor(parcel: Parcel) : super(parcel)

  /**
   * Adds a sheared form row above the first and below the last line.
   */
  override fun layoutRows(lines: ArrayList<Words>, maxWidth: Float): MutableList<TextDesignRow> {
    val list = super.layoutRows(lines, maxWidth)

    val first = pseudoRandomRowType.get()
    val last = pseudoRandomRowType.get()
    // Both form rows span maxWidth at a fixed height of 30 and are laid out here. They join the
    // list only after super.layoutRows has returned.
    list.add(0, TextDesignRowForm(maxWidth, 30f, shearingAngle, first).also { it.layout() })
    list.add(
        TextDesignRowForm(maxWidth, 30f, shearingAngle, last).also { it.layout() }
    )

    return list
  }

  override fun modifiedText(inputText: String): String {
    return super.modifiedText(inputText).toUpperCase()
  }

  override fun randomLayoutRow(
    words: Words,
    index: Int,
    maxWidth: Float,
    attributes: TextDesignAttributes,
  ): TextDesignRow {
    // The index is ignored. Every text row is a single row sheared by the same angle as the form
    // rows, so the whole block slants together.
    return TextDesignRowSingle(words, maxWidth, attributes).also {
      it.shearingAngle = shearingAngle
    }
  }

  companion object {
    /**
     * This negative angle is shared by the text rows and both form rows.
     */
    const val shearingAngle = -0.1f
    private val DEFAULT_FONT_IDENTIFIERS = listOf(
        "imgly_font_campton_bold"
    )

    const val ID = "imgly_text_design_rotated"

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignRotated> = object :
        Parcelable.Creator<TextDesignRotated> {
      override fun createFromParcel(source: Parcel): TextDesignRotated = TextDesignRotated(source)
      override fun newArray(size: Int): Array<TextDesignRotated?> = arrayOfNulls(size)
    }
  }
}
