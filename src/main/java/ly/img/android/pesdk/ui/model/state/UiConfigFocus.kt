/*
 * Keeps the focus options as a single delegated settings value. Instances can be rebuilt from a
 * Parcel through CREATOR, whose createFromParcel hands the parcel to the constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FocusOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This Configuration model holds the options of the focus tool.
 */
class UiConfigFocus(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Five options created with the integers 0 to 4, in ascending order. Unlike the option lists
     * in UiConfigBrush, this is a var, so the whole list can be replaced.
     */
    var optionList: DataSourceArrayList<FocusOption> by ValueImp(
        DataSourceArrayList<FocusOption>().apply {
            add(
                FocusOption(
                    0
                )
            )
            add(
                FocusOption(
                    1
                )
            )
            add(
                FocusOption(
                    2
                )
            )
            add(
                FocusOption(
                    3
                )
            )
            add(
                FocusOption(
                    4
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf()
    )

    /**
     * Reports no changes, whatever the option list holds.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<UiConfigFocus> {
                override fun createFromParcel(source: Parcel): UiConfigFocus {
                    return UiConfigFocus(source)
                }

                // Returns an array of the given size with every slot null.
                override fun newArray(size: Int): Array<UiConfigFocus?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
