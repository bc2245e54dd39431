package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.SeedRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.requireAssetById

abstract class TextDesign : AbstractAsset, Parcelable {
  private var stateHandler: StateHandler? = null

  /** The assigned fontIdentifiers */
  protected var fontIdentifiers: List<String> = emptyList()

  /** The font identifies as [FontAsset] */
  protected open val fonts: Array<FontAsset> by lazy {
    // This is built once on first access and needs a bound state handler. Later changes to
    // fontIdentifiers are not picked up.
    Array(fontIdentifiers.size) {
      assetConfig.requireAssetById(FontAsset::class, fontIdentifiers[it])
    }
  }

  /** The random engine pool */
  protected val seedPool = hashSetOf<SeedRandom>()

  /** The randomized font selection */
  val pseudoFontRandom = PseudoArrayRandom({ fonts })
      .alsoAddTo(seedPool)

  /** The random engine to choose the number of lines */
  private val pseudoLineNumberRandom = PseudoRandom().alsoAddTo(seedPool)

  /** The random engine to randomize the number of words per line */
  private val pseudoWordsPerLineRandom = PseudoRandom().alsoAddTo(seedPool)

  /** The insets of the rendering area in relation to the width and the height */
  protected val relativeInsets = MultiRect.permanent(0f, 0f, 0f, 0f)

  /** The relative padding in the middle of tow line in relation to the line height*/
  protected var relativeLineSpacing = 0f

  /** The background */
  protected open var background: TextDesignBackground? = null

  /**
   * This is not thread-safe, and it throws if no state handler has been bound yet.
   */
  protected val assetConfig: AssetConfig by lazy(LazyThreadSafetyMode.NONE) {
    getStateHandler().getStateModel(AssetConfig::class.java)
  }

  constructor(identifier: String, fontIdentifiers: List<String>) : super(identifier) {
    this.fontIdentifiers = fontIdentifiers
  }

  constructor(parcel: Parcel) : super(parcel) {
    // This reads in the same order that writeToParcel writes: the super data first, then the list.
    this.fontIdentifiers = parcel.createStringArrayList()!!
  }

  /**
   * To calculate the right number of lines we need to know how big
   * the given text is and how many lines we can theoretically have.
   */
  private fun calculatedNumberOfLines(words: Words): Int {
    val minLines = minimumNumberOfLines(words)
    val maxLines = maximumNumberOfLines(words)
    // For 9 words, minLines is 3 and the extra lines are drawn from 0..1 (3 * 0.4 truncated),
    // giving 3 or 4 lines. Below 4 words no lines are added.
    val addedLines =
        if (words.size >= MIN_LINE_COUNT_OF_RANDOM)
          pseudoLineNumberRandom.next(0..(minLines * RANDOM_ADDITIONAL_LINE_PERCENTAGE).butMin(1f).toInt())
        else
          0

    return (minLines + addedLines).butMax(maxLines)
  }

  /**
   * Arrange words that they would look fine in the future
   * Avoid the last line to be smaller than the others.
   */
  private fun randomizedNumberOfWordsPerLine(
      numberOfLines: Int,
      numberOfWords: Int
  ): IntArray {
    // Zero lines would make next(0) below divide by zero.
    if (numberOfLines == 0 && numberOfWords > 0)
      throw kotlin.IllegalArgumentException("zero lines by more then zero words")

    // Every line starts with one word, and the remaining words go to random lines. For example, 3
    // lines and 7 words share 4 extra words, and the counts always sum to 7.
    val wordCounts = IntArray(numberOfLines) { 1 }

    for (i in numberOfLines until numberOfWords) {
      wordCounts[pseudoWordsPerLineRandom.next(numberOfLines)] += 1
    }

    return wordCounts
  }

  /**
   * Get the lines as list from the words
   */
  private fun textLines(
      words: Words,
      numberOfWordsPerLine: IntArray
  ): ArrayList<Words> {
    val listOfLines = arrayListOf<Words>()
    var offset = 0
    // The lines are consecutive slices, and offset advances by each count so word order is kept.
    for (numberOfWordsPerLine in numberOfWordsPerLine) {
      val wordsOfLine = words.subList(offset, (offset + numberOfWordsPerLine).butMax(words.size))
      listOfLines.add(Words(wordsOfLine))
      offset += numberOfWordsPerLine
    }
    return listOfLines
  }

  /**
   * Set each instance that should be bond to the corresponding StateHandler
   */
  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }

  /**
   * Choose the right font for an array of words
   * By default a random choice
   */
  protected open fun fontForRow(
      rowIndex: Int,
      words: Words
  ) = pseudoFontRandom.get()

  /**
   * Compute the data for the layout of this TextDesign based on the input text.
   * It also has to apply all the transformation before the computation
   */
  open fun generateLayoutData(
      text: String,
      pageWidth: Float
  ): TextDesignLayoutData {
    // Newlines and tabs must be gone before splitting, so the layout alone decides the line
    // breaks.
    val textCleared = modifiedText(text)
    val textLines = modifiedLines(validTextLines(textCleared))
    // The insets are fractions of pageWidth. For example, 1000 with 0.1 on each side leaves 800.
    val layoutRows = layoutRows(textLines, pageWidth - pageWidth * relativeInsets.left - pageWidth * relativeInsets.right)


    return TextDesignLayoutData(
        inputText = textCleared,
        textLines = textLines,
        relativeInsets = relativeInsets,
        relativeLineSpacing = relativeLineSpacing,
        finalTextRows = layoutRows,
        background = background,
        sheetWidth = pageWidth
    )
  }

  override val configType: Class<out AbstractAsset> get() = TextDesign::class.java

  protected fun getStateHandler(): StateHandler =
      stateHandler ?: throw RuntimeException("You have to call bindStateHandler before you can render the layout")

  /**
   * Given an array of text lines, this method computes a list of TextDesignRow objects.
   * This method calls fontForRow(i, row) to get the the font for this line.
   */
  protected open fun layoutRows(lines: ArrayList<Words>, pageWidth: Float): MutableList<TextDesignRow> {
    val list = ArrayList<TextDesignRow>(lines.size)
    for (i in lines.indices) {
      // Fonts are picked row by row in order, so the same seed reproduces the same fonts.
      val font = fontForRow(i, lines[i])
      val layout = randomLayoutRow(lines[i], i, pageWidth, TextDesignAttributes(font))
      layout.layout()
      list.add(layout)
    }
    return list
  }

  protected open fun maximumNumberOfLines(words: Words): Int {
    return words.size
  }

  protected open fun minimumNumberOfLines(words: Words): Int {
    // ceil(sqrt(n)): for example, 10 words give at least 4 lines.
    return Math.ceil(Math.sqrt(words.size.toDouble())).toInt()
  }

  protected open fun modifiedLines(inputLines: ArrayList<Words>) = inputLines
  protected open fun modifiedText(inputText: String): String {
    return inputText
        .replace('\n', ' ')
        .replace('\t', ' ')
  }

  protected open fun randomLayoutRow(
      words: Words,
      rowIndex: Int,
      maxTextWidth: Float,
      attributes: TextDesignAttributes
  ): TextDesignRow = TextDesignRowSingle(words, maxTextWidth, attributes)

  protected fun setStateHandler(stateHandler: StateHandler?) {
    this.stateHandler = stateHandler
  }

  /**
   * Sets the seed for this generator, & all its children generators to generate random results from,
   * determined by the seed paramter.
   * If you pass the same seed to a generated, it will generate the
   * same output every time.
   *
   * @param seed The seed.
   */
  fun setSeed(seed: Long) {
    // Every generator in the pool gets the same seed, including any a subclass adds to seedPool.
    seedPool.forEach { it.seed = seed }
  }

  protected open fun validTextLines(inputText: String): ArrayList<Words> {
    val lines = textLines(inputText)

    do {
      // A line under 3 characters merges into the neighbour with fewer characters. A missing
      // neighbour counts as Int.MAX_VALUE, and ties go to the next line.
      val indexOfTooShortLine = lines.indexOfFirst {
        it.countNumberOfCharacters() < 3
      }
      val tooShortLine = if (indexOfTooShortLine > -1) lines[indexOfTooShortLine] else null
      if (tooShortLine != null) {
        val minus = lines.getOrNull(indexOfTooShortLine - 1)
        val plus = lines.getOrNull(indexOfTooShortLine + 1)
        if ((minus?.countNumberOfCharacters() ?: Int.MAX_VALUE)
            < (plus?.countNumberOfCharacters() ?: Int.MAX_VALUE)
        ) {
          minus?.addAll(lines.removeAt(indexOfTooShortLine))
        } else {
          // Prepending keeps word order. With a single line left, plus is null, so the safe call
          // skips removeAt and the short line stays.
          plus?.addAll(0, lines.removeAt(indexOfTooShortLine))
        }
      }
    } while (indexOfTooShortLine > -1 && lines.size > 1)

    return lines
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeStringList(fontIdentifiers)
  }

  private fun textLines(inputText: String): ArrayList<Words> {
    val words = Words()
    words.splitIntoWords(inputText)
    // The words are split first, and their count drives both the line count and the per-line
    // distribution.
    return textLines(words, randomizedNumberOfWordsPerLine(calculatedNumberOfLines(words), words.size))
  }

  companion object {
    const val MIN_LINE_COUNT_OF_RANDOM = 4
    const val RANDOM_ADDITIONAL_LINE_PERCENTAGE = 0.4f
  }
}
