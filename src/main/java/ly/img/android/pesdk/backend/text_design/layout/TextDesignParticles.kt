/*
 * Turns the sunshine design into a particles design. It uses insets of 0.3 on every side, hides
 * decorations and keeps decorative rows in the middle. Both the background and the decorator
 * images are chosen at random. The background getter returns a pick from three particle
 * backgrounds made by a list random, and the decorator images come from one of three image pairs
 * chosen by a range random over 0..2. Both random sources are added to seedPool, and both
 * constructors set the same insets.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundBrush
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundCircle
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundTriangle

open class TextDesignParticles : TextDesignSunshine {

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /**
     * The insets are set after the parent constructor has run, so they replace any values the
     * parent gave.
     */
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts) {
        relativeInsets.apply {
            top = .3f
            left = .3f
            bottom = .3f
            right = .3f
        }
    }

    /**
     * Not used. The Background is random.
     */
    override var background: TextDesignBackground? = null
        get() = pseudoRandomBackground.get()
        set(value) {
            field = value
        }

    override val decorationsVisible: Boolean
        get() = false

    override val decorativeRowsInTheMiddleOnly: Boolean
        get() = true

    /**
     * Created once per instance; the lambda given to pseudoRandomBackground returns this list
     * whenever it is asked for the choices.
     */
    internal val backgrounds = listOf(
            TextDesignParticlesBackgroundBrush(),
            TextDesignParticlesBackgroundCircle(),
            TextDesignParticlesBackgroundTriangle()
    )
    private val pseudoRandomBackground =
            PseudoListRandom<TextDesignParticlesBackground> { backgrounds }
                    .alsoAddTo(seedPool)

    /**
     * The inclusive range 0..2 gives three values, one for each branch of
     * getRandomDecoratorImages; a wider range without new branches would reach the else branch and
     * throw.
     */
    private val pseudoRandomDecoType = PseudoRangeRandom { 0..2 }.alsoAddTo(seedPool)

    /**
     * Each call builds a new two-element array of image sources for the pair chosen by
     * pseudoRandomDecoType.
     */
    override fun getRandomDecoratorImages(): Array<ImageSource> =
        when (pseudoRandomDecoType.get()) {
            0 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_01),
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_02)
            )
            1 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_03),
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_04)
            )
            2 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_05),
                    ImageSource.create(R.drawable.imgly_text_design_particle_holder_06)
            )
            else -> throw RuntimeException("Random out of range")
        }

    companion object {
        @JvmField
        val ID = "imgly_text_design_particles"

        /**
         * Used only by the no-argument constructor.
         */
        protected val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_permanent_marker",
                "imgly_font_wolesbro",
                "imgly_font_wolesbro",
                "imgly_font_montserrat_light"
        )

        /**
         * Rebuilds instances through the parcel constructor below.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignParticles> {
            override fun createFromParcel(source: Parcel): TextDesignParticles = TextDesignParticles(source)
            override fun newArray(size: Int): Array<TextDesignParticles?> = arrayOfNulls(size)
        }
    }


    /**
     * This constructor does not go through the other one, so it sets the same 0.3 insets again to
     * keep restored instances the same as newly built ones.
     */
    constructor(parcel: Parcel) : super(parcel) {
        relativeInsets.apply {
            top = .3f
            left = .3f
            bottom = .3f
            right = .3f
        }
    }
}
