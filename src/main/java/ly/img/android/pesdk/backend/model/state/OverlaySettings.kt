/*
 * Holds the state of the overlay layer: its asset, blend mode and intensity. Each value is
 * declared through an ImglySettings.ValueImp delegate with a default, a revert strategy and the
 * Event constant for that value. Intensity is set through a public property that clamps it and
 * stores it in a private backing value. CREATOR rebuilds an instance from a Parcel through the
 * protected constructor, and createLayer supplies an OverlayGlLayer bound to the settings handler
 * and this object.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.OverlayGlLayer
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils

open class OverlaySettings : AbsLayerSettings {

    override val layerToolId: String?
        get() = null


    // SETTINGS VALUES
//region
    var overlayAsset: OverlayAsset by ImglySettings.ValueImp(OverlayAsset.NONE_BACKDROP, OverlayAsset::class.java, RevertStrategy.PRIMITIVE, true, Event.BACKDROP)
    var blendMode: BlendMode? by ImglySettings.ValueImp(BlendMode.NORMAL, BlendMode::class.java, RevertStrategy.PRIMITIVE, true, Event.BLEND_MODE)
    /**
     * Backing store for intensity, starting at 0.5; javaObjectType passes the boxed Float class,
     * since the value is held as an object.
     */
    private var overlayIntensity: Float
            by ImglySettings.ValueImp(0.5.toFloat(), Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, Event.INTENSITY)

    var intensity: Float
        get() = overlayIntensity
        set(intensity) {
            // Inputs outside 0 to 1 are pinned to the nearest bound, so 1.4 is stored as 1 and
            // -0.2 as 0, while 0.7 is stored as given.
            overlayIntensity = MathUtils.clamp(intensity, 0, 1)
        }

//endregion

    constructor()

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Use is tied to the license holding Feature.OVERLAY.
     */
    final override fun isAllowedWithLicensed() = hasFeature(Feature.OVERLAY)

    override fun layerCanvasMode() = EditorShowState.DEFAULT_CANVAS_MODE

    override fun getScaleDownFactor() = 1f
    override fun isSingleton() = true

    override fun bringToFront() {
        // Does nothing, this layer keeps its position.
    }

    override fun createLayer() = OverlayGlLayer(settingsHandler, this)

    @ImglyEvents
    object Event {
        private const val CLASS = "OverlaySettings"

        const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         * Fired if a new BackDrop is set
         */
        const val BACKDROP = "$CLASS.BACKDROP"
        /**
         * Fired if a new [blend mode][BlendMode] is set
         */
        const val BLEND_MODE = "$CLASS.BLEND_MODE"
        /**
         * Fired if a new intensity is set
         */
        const val INTENSITY = "$CLASS.INTENSITY"

        const val POSITION = "$CLASS.POSITION"
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<OverlaySettings> {
            override fun createFromParcel(source: Parcel) = OverlaySettings(source)
            override fun newArray(size: Int) = arrayOfNulls<OverlaySettings>(size)
        }
    }

}
