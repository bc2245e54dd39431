/*
 * Holds the focus effect's angle, coordinates, inner and outer radii, intensity and mode, each
 * backed by a ValueImp delegate. Position and angle can only change together through
 * setFocusPosition. The radius properties store raw values and apply their bounds only when read.
 * Radius and position changes are announced by explicit dispatchEvent calls, and createLayer links
 * the settings to a FocusUILayer.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import androidx.core.math.MathUtils

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.FocusUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class FocusSettings : ly.img.android.pesdk.backend.model.state.AbsLayerSettings {

    /**
     * Readable from outside but writable only inside this class, which in practice means through
     * setFocusPosition.
     */
    var focusAngle: Float by ValueImp<Float>(
        0f, Float::class.javaObjectType,
        RevertStrategy.PRIMITIVE, true
    )
        private set

    var focusX: Double by ValueImp<Double>(
        0.5, Double::class.javaObjectType,
        RevertStrategy.PRIMITIVE, true
    )
        private set

    var focusY: Double by ValueImp<Double>(
        0.5, Double::class.javaObjectType,
        RevertStrategy.PRIMITIVE, true
    )
        private set

    private var focusInnerRadiusValue: Double by ValueImp<Double>(
        0.25, Double::class.javaObjectType,
        RevertStrategy.PRIMITIVE, true
    )

    private var focusOuterRadiusValue: Double by ValueImp<Double>(
        0.5, Double::class.javaObjectType,
        RevertStrategy.PRIMITIVE, true
    )

    /**
     * Unlike FilterSettings.intensity, this value is not clamped, yet it raises the outer radius
     * lower bound.
     */
    var intensity: Float by ValueImp<Float>(
        0.5f, Float::class.javaObjectType,
        RevertStrategy.PRIMITIVE, true, Event.INTENSITY
    )

    var focusMode: MODE by ValueImp<MODE>(
        MODE.NO_FOCUS, MODE::class.java,
        RevertStrategy.PRIMITIVE, true, Event.MODE
    )

    /**
     * Requires settingsHandler to be set, because the !! throws otherwise.
     */
    override fun createLayer(): LayerI = FocusUILayer(settingsHandler!!)

    override fun getLayerToolId(): String? = null

    constructor()
    protected constructor(parcel: Parcel) : super(parcel)

    var focusInnerRadius: Double
        get() = MathUtils.clamp(focusInnerRadiusValue, MIN_FOCUS_RADIUS, 1.5)
        set(value) {
            focusInnerRadiusValue = value
            dispatchEvent(Event.GRADIENT_RADIUS)
        }

    var focusOuterRadius: Double
        get() = MathUtils.clamp(focusOuterRadiusValue, focusInnerRadius + (intensity / 20), 2.5)
        set(value) {
            focusOuterRadiusValue = value
            dispatchEvent(Event.GRADIENT_RADIUS)
        }

    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.FOCUS)
    }

    override fun isSingleton(): Boolean = true

    fun setFocusPosition(
        newX: Double, newY: Double, newAngle: Float,
        innerRadius: Double,
        outerRadius: Double
    ) : FocusSettings = apply {
        focusX = newX
        focusY = newY
        focusAngle = newAngle
        // Writes the backing fields directly and skips the radius setters, so GRADIENT_RADIUS is
        // sent once, after POSITION, instead of once per radius.
        focusInnerRadiusValue = innerRadius
        focusOuterRadiusValue = outerRadius
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.GRADIENT_RADIUS)
    }

    override fun layerCanvasMode(): Int? {
        return 0
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "FocusSettings"

        const val MODE: String = "${CLASS}.MODE"
        const val POSITION: String = "${CLASS}.POSITION"
        const val INTENSITY: String = "${CLASS}.INTENSITY"
        const val GRADIENT_RADIUS: String = "${CLASS}.GRADIENT_RADIUS"
        const val STATE_REVERTED: String = "$CLASS.STATE_REVERTED"
    }

    enum class MODE {
        NO_FOCUS, RADIAL, MIRRORED, LINEAR, GAUSSIAN
    }

    companion object {
        private const val MIN_FOCUS_RADIUS = 0.01
        @JvmField val CREATOR: Parcelable.Creator<FocusSettings> = object : Parcelable.Creator<FocusSettings> {
            override fun createFromParcel(source: Parcel): FocusSettings = FocusSettings(source)
            override fun newArray(size: Int): Array<FocusSettings?> = arrayOfNulls(size)
        }
    }
}
