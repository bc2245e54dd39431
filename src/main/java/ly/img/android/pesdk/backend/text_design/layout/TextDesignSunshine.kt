/*
 * Builds an uppercase text design in which at most one text row per layout carries a pair of
 * decorative images, and the block can be framed by image rows. generateLayoutData clears the
 * decorative flag before delegating. modifiedLines records the line count that randomLayoutRow
 * checks against, and layoutRows adds framing rows around whatever the superclass produced. Each
 * choice comes from a pseudo random source registered with the seed pool. Subclasses can switch
 * off the framing, or keep decorations off the edge lines, through two open properties.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowImage
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignSunshine : TextDesign {
  /**
   * This is drawn for every text row. A true value forces a plain row, so only a false draw can
   * yield a decorated row.
   */
  val pseudoRandomUseImageRow: PseudoBoolRandom
  private val pseudoRandomRowType: PseudoListRandom<ImageSource>
  private val pseudoRandomLineDecorativeType: PseudoRangeRandom


  /**
   * Set once a decorated row is made, so later rows in the same layout stay plain.
   * generateLayoutData clears it.
   */
  private var decorativeRowCreated = false
  /**
   * The size of the lines last passed to modifiedLines. randomLayoutRow uses it to recognise the
   * final line.
   */
  private var lineCount: Int = 0

  /**
   * Height of the first and last image row, relative to the width.
   */
  protected var relativeFormHeight: Float = RELATIVE_FORM_HEIGHT

  init {
    relativeLineSpacing = 1 / 30f
    relativeInsets.top = 0f
    relativeInsets.left = 0f
    relativeInsets.bottom = 0f
    relativeInsets.right = 0f
    relativeFormHeight = RELATIVE_FORM_HEIGHT

    pseudoRandomUseImageRow = PseudoBoolRandom().alsoAddTo(seedPool)
    pseudoRandomRowType = PseudoListRandom { DECORATIVES }.alsoAddTo(seedPool)
    // The range 0..1 matches the two branches of getRandomDecoratorImages.
    pseudoRandomLineDecorativeType = PseudoRangeRandom { 0..1 }.alsoAddTo(seedPool)
  }

  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  constructor(parcel: Parcel) : super(parcel)

  override fun fontForRow(index: Int, words: Words): FontAsset {
    // The character count selects the font pool. Up to 3 characters leaves out the fonts listed as
    // invalid below 4 characters, and exactly 4 those invalid below 5. Index 4 with three matching
    // fonts picks 4 % 3 = 1. If no font matches, the modulo by zero throws.
    return when (words.countNumberOfCharacters()) {
      in 0..3 -> {
        fonts.filterNot { INVALID_FONTS_IF_LESS_THEN_4_CHARS.contains(it.id) }
      }
      4 -> {
        fonts.filterNot { INVALID_FONTS_IF_LESS_THEN_5_CHARS.contains(it.id) }
      }
      else -> {
        fonts.asList()
      }
    }.let { it[index % it.size] }
  }

  override fun generateLayoutData(text: String, maxWidth: Float): TextDesignLayoutData {
    // Without this reset, a decorated row from an earlier layout would keep every row of the next
    // layout plain.
    decorativeRowCreated = false
    return super.generateLayoutData(text, maxWidth)
  }

  /**
   * Return the pair of images used as decoration of an image row.
   */
  protected open fun getRandomDecoratorImages(): Array<ImageSource> {
    // A draw of 0 or 1 picks one of two image pairs. The else branch is reached only if the range
    // source yields a value outside 0..1.
    return when (pseudoRandomLineDecorativeType.get()) {
      0 -> arrayOf(
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03),
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_04)
      )
      1 -> arrayOf(
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_07),
          ImageSource.create(R.drawable.imgly_text_design_asset_decorative_08)
      )
      else -> throw RuntimeException("RandomOutOfRange")
    }
  }

  override fun layoutRows(lines: ArrayList<Words>, maxWidth: Float): MutableList<TextDesignRow> {
    val list = super.layoutRows(lines, maxWidth)
    // With decorations hidden, both framing draws are skipped, so the row type source is not
    // advanced.
    if (!decorationsVisible) {
      return list
    }

    val first = pseudoRandomRowType.get()
    val last = pseudoRandomRowType.get()
    // Framing rows are maxWidth wide and maxWidth * relativeFormHeight tall. For example, with the
    // default height, 1000 * 0.0625 = 62.5.
    list.add(
        0, TextDesignRowSingleImage(
        maxWidth,
        maxWidth * relativeFormHeight,
        first
    ).also { it.layout() }
    )
    list.add(
        TextDesignRowSingleImage(maxWidth, maxWidth * relativeFormHeight, last).also { it.layout() }
    )
    return list
  }

  override fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
    lineCount = inputLines.size
    return inputLines
  }

  /**
   * Uppercase the given text.
   */
  override fun modifiedText(inputText: String): String {
    return super.modifiedText(inputText).toUpperCase()
  }

  override fun randomLayoutRow(
    words: Words,
    index: Int,
    maxWidth: Float,
    attributes: TextDesignAttributes
  ): TextDesignRow {
    // Some fonts get their own casing: wolesbro rows are lowercased and permanent marker rows are
    // uppercased. Other fonts keep the text that modifiedText already uppercased.
    val possibleLower = when (attributes.font.id) {
      "imgly_font_wolesbro" -> words.copyInLowerCase()
      "imgly_font_permanent_marker" -> words.copyInUpperCase()
      else -> words
    }
    // lineCount - 1 marks the last line only if modifiedLines saw the current lines. With a single
    // line, index 0 counts as both edges.
    val isEdge = decorativeRowsInTheMiddleOnly && (index == 0 || index == lineCount - 1)

    // The bool draw comes first in the condition, so it is consumed for every row, even when a
    // decorated row already exists or the row is an edge. Example: draws of false, false on rows 0
    // and 1 give an image row on row 0 and a plain row on row 1.
    return if (pseudoRandomUseImageRow.get() || decorativeRowCreated || isEdge) {
      TextDesignRowSingle(possibleLower, maxWidth, attributes)
    } else {
      decorativeRowCreated = true
      // The drawn pair is split into the image and the icon that the decorated row receives.
      val (img, icon) = getRandomDecoratorImages()
      TextDesignRowImage(possibleLower, maxWidth, attributes, img, icon)
    }
  }

  /**
   * Return false if decorations should not be visible
   */
  protected open val decorationsVisible: Boolean
    get() = true

  /**
   * Return true to keep decorative rows off the first and last line.
   */
  protected open val decorativeRowsInTheMiddleOnly: Boolean
    get() = false

  companion object {
    const val ID = "imgly_text_design_sunshine"
    /**
     * wolesbro appears twice. With five or more characters, fontForRow's index modulo 4 therefore
     * lands on it for two of the four indices.
     */
    private val DEFAULT_FONT_IDENTIFIERS = listOf(
        "imgly_font_permanent_marker",
        "imgly_font_wolesbro",
        "imgly_font_wolesbro",
        "imgly_font_montserrat_light"
    )
    private val INVALID_FONTS_IF_LESS_THEN_5_CHARS = listOf(
        "imgly_font_montserrat_light"
    )
    /**
     * With the default fonts, words below 4 characters can only use permanent marker. At exactly 4
     * characters the two wolesbro entries are allowed again.
     */
    private val INVALID_FONTS_IF_LESS_THEN_4_CHARS = listOf(
        "imgly_font_montserrat_light", "imgly_font_wolesbro"
    )

    private const val RELATIVE_FORM_HEIGHT = 0.0625f

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignSunshine> = object :
        Parcelable.Creator<TextDesignSunshine> {
      override fun createFromParcel(source: Parcel): TextDesignSunshine = TextDesignSunshine(source)
      override fun newArray(size: Int): Array<TextDesignSunshine?> = arrayOfNulls(size)
    }

    /**
     * These are the four framing images. Each visible layoutRows call draws one for the top and
     * one for the bottom, and both draws may give the same image.
     */
    internal val DECORATIVES = listOf(
        TextDesignRowSingleImage.decorative1,
        TextDesignRowSingleImage.decorative2,
        TextDesignRowSingleImage.decorative3,
        TextDesignRowSingleImage.decorative4,
    )
  }
}
