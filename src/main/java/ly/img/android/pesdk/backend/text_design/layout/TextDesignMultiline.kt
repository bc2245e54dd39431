/*
 * Lays out upper-cased text as plain multiline rows that have no background image, no masking and
 * no automatic text colour adjustment. For each row an alignment from the inherited
 * pseudoRandomAlignment is written into the shared attributes before the row is built. Every row
 * sizes itself to its content, with empty insets, a glue of 0 and lines set to -1. The layout is
 * not square.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMultiline : TextDesignMasked {

    override val squareLayout: Boolean
        get() = false

    /**
     * The parent's changes run first and the result is upper-cased afterwards with the default
     * locale, so any casing the parent applies is overridden.
     */
    override fun modifiedText(inputText: String): String = super.modifiedText(inputText).toUpperCase()

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        // The attributes are changed in place, so the alignment picked for this row stays on them
        // after the call.
        attributes.alignment = pseudoRandomAlignment.get()

        return TextDesignRowMultiline(
                words = words,
                width = width,
                textAttributes = attributes,
                sourceImage = null,
                insets = MultiRect.obtainEmpty(),
                lines = -1,
                glue = 0f,
                sizeToFitContent = true
        ).also {
            // Both flags are set on the finished row, after its constructor has run, so they
            // override whatever the constructor set.
            it.isAutoAdjustTextColor = false
            it.isMasked = false
        }
    }

    companion object {
        // MULTILINE ------------------------------------------
        @JvmField
        val ID = "imgly_text_design_multiline"
        /**
         * Used only by the no-argument constructor.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_abril_fatface_regular"
        )
        @JvmStatic
        private val VALID_ALIGNMENTS = arrayOf(
                Paint.Align.LEFT,
                Paint.Align.CENTER,
                Paint.Align.RIGHT
        )
        /**
         * Rebuilds instances through the parcel constructor of this class.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMultiline> {
            override fun createFromParcel(source: Parcel): TextDesignMultiline = TextDesignMultiline(source)
            override fun newArray(size: Int): Array<TextDesignMultiline?> = arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : super(parcel)

}
