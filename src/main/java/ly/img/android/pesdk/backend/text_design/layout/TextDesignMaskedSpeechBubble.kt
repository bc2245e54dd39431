/*
 * Builds each text row as a multiline, optionally masked row drawn over a speech-bubble image. For
 * every row, randomLayoutRow picks a row type from rowTypes() with a pseudo random source. It then
 * writes the alignment from alignment() and a line spacing of 0.9 into the attributes and builds a
 * TextDesignRowMultiline whose image, insets, size-to-fit flag and minimum size all come from that
 * row type. Both random sources are added to the inherited seedPool. Subclasses change the bubble
 * set by overriding rowTypes and the alignment by overriding alignment.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMaskedSpeechBubble : TextDesignMasked {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    open fun alignment(): Paint.Align = Paint.Align.LEFT

    open fun isMasked(): Boolean = pseudoRandomIsMasked.get()
    /**
     * Added to seedPool together with pseudoRandomRowType; read through isMasked() once for each
     * row built.
     */
    private val pseudoRandomIsMasked = PseudoBoolRandom().alsoAddTo(seedPool)
    private val pseudoRandomRowType = PseudoRandom().alsoAddTo(seedPool)

    /**
     * The word which could not be merged into an other will be break into a separate line
     */
    override val squareLayout: Boolean
        get() = false

    /**
     * The attributes object is changed in place, so the alignment and line spacing set here stay
     * on it after the call.
     */
    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        val rowType = pseudoRandomRowType.pickNext(rowTypes(words))
        attributes.alignment = alignment()
        attributes.lineSpacing = 0.9f
        // The minimum size scales with the row width, for example a minimumHeightRatio of 0.5 with
        // a width of 400 gives 200.
        return TextDesignRowMultiline(
                words = words,
                width = width,
                textAttributes = attributes,
                sourceImage = rowType.image,
                insets = rowType.insets(width),
                textPoolInsets = rowType.capInsets,
                lines = -1,
                sizeToFitContent = rowType.sizeToFitContent,
                yToHeightRatio = 1f,
                minimumSizeRelativeToImage = rowType.minimumHeightRatio * width,
                jumpToNextOnNoGrow = true
        ).let {
            // The mask flag is set on the finished row, after its constructor has run.
            it.isMasked = isMasked()
            it
        }
    }

    /**
     * Returns the same two-entry list whatever the words are; subclasses override this to choose
     * bubbles by content.
     */
    open fun rowTypes(words: Words): List<TextDesignMasked.RowType> = possibleRowTypes

    companion object {
        // SPEECH BUBBLE ------------------------------------------
        @JvmField
        val ID = "imgly_text_design_masked_speech_bubble"
        /**
         * Used only by the no-argument constructor.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_roboto_black",
                "imgly_font_roboto_light",
                "imgly_font_roboto_black_italic",
                "imgly_font_roboto_light_italic"
        )

        /**
         * Rebuilds instances through the parcel constructor, which hands the parcel on to
         * TextDesignMasked.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedSpeechBubble> {
            override fun createFromParcel(source: Parcel): TextDesignMaskedSpeechBubble = TextDesignMaskedSpeechBubble(source)
            override fun newArray(size: Int): Array<TextDesignMaskedSpeechBubble?> = arrayOfNulls(size)
        }
        /**
         * The bubble shapes that pseudoRandomRowType picks from unless rowTypes is overridden.
         */
        private val possibleRowTypes = listOf(
                RowType.speechBubble1,
                RowType.speechBubble3
        )
    }


    constructor(parcel: Parcel) : super(parcel)
}
