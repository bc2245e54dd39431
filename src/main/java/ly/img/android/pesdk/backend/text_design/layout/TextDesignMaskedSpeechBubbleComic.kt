/*
 * Keeps the speech-bubble row building of its parent but chooses the bubble set by text length and
 * uses a single font by default. Only rowTypes is overridden, so alignment, line spacing and
 * masking stay as in the parent.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMaskedSpeechBubbleComic : TextDesignMaskedSpeechBubble {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    /**
     * A text counted at 14 characters may also get speechBubble5, while one counted at exactly 15
     * only gets speechBubble2 or speechBubble4.
     */
    override fun rowTypes(words: Words): List<RowType> = if (words.countNumberOfCharacters() < 15) {
        possibleRowTypesForMax14Chars
    } else {
        possibleRowTypesForMin15Chars
    }

    companion object {
        // SPEECH BUBBLE COMIC ------------------------------------------
        @JvmField
        val ID = "imgly_text_design_masked_speech_bubble_comic"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_permanent_marker"
        )

        /**
         * Rebuilds instances through the parcel constructor of this class.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedSpeechBubbleComic> {
            override fun createFromParcel(source: Parcel): TextDesignMaskedSpeechBubbleComic = TextDesignMaskedSpeechBubbleComic(source)
            override fun newArray(size: Int): Array<TextDesignMaskedSpeechBubbleComic?> = arrayOfNulls(size)
        }
        private val possibleRowTypesForMin15Chars = listOf(
                RowType.speechBubble2,
                RowType.speechBubble4
        )
        private val possibleRowTypesForMax14Chars = listOf(
                RowType.speechBubble2,
                RowType.speechBubble4,
                RowType.speechBubble5
        )
    }


    constructor(parcel: Parcel) : super(parcel)

}
