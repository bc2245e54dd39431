/*
 * Holds which FilterAsset is selected and how strongly it applies. Each value sits in a ValueImp
 * delegate with its own default, revert strategy and event name. The public filter and intensity
 * properties wrap the private delegated fields, and only intensity is bounded when written. After
 * binding to a StateHandler the settings call saveInitState, and the Parcel constructor with
 * CREATOR lets instances pass through a Parcel.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils

/**
 * Stores the selected filter and its intensity.
 */
open class FilterSettings : ImglySettings {

    private var filterValue: FilterAsset by ValueImp(
        FilterAsset.NONE_FILER, FilterAsset::class.java,
        RevertStrategy.PRIMITIVE, true, Event.FILTER
    )

    private var filterIntensityValue: Float by ValueImp(
        1f, Float::class.javaObjectType,
        RevertStrategy.PRIMITIVE, true, Event.INTENSITY
    )

    var filter: FilterAsset
        get() = filterValue
        set(value) {
            filterValue = value
        }

    var intensity: Float
        get() = filterIntensityValue
        set(value) {
            // Values outside 0 to 1 are moved to the nearest bound, so 1.4 is stored as 1 and -0.2
            // as 0.
            filterIntensityValue = MathUtils.clamp(value, 0f, 1f)
        }

    constructor()
    protected constructor(parcel: Parcel) : super(parcel)

    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.FILTER)
    }

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        // Runs after super.onBind, so saveInitState sees settings that are already bound.
        saveInitState()
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "FilterSettings"
        const val FILTER: String = "$CLASS.FILTER"
        const val INTENSITY: String = "$CLASS.INTENSITY"
        const val STATE_REVERTED: String = "$CLASS.STATE_REVERTED"
    }


    companion object {
        @JvmField val CREATOR: Parcelable.Creator<FilterSettings> = object : Parcelable.Creator<FilterSettings> {
            // Rebuilds the instance through the protected Parcel constructor; newArray returns an
            // array of nulls for the caller to fill.
            override fun createFromParcel(source: Parcel): FilterSettings = FilterSettings(source)
            override fun newArray(size: Int): Array<FilterSettings?> = arrayOfNulls(size)
        }
    }
}
