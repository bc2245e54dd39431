/*
 * Holds the frame tool's UI configuration as parcelable settings: the frame item list plus default
 * option and quick option entries, each declared through the inherited value delegate. Every
 * setFrameList overload changes the contents of the one list that getFrameList returns rather than
 * replacing it. CREATOR rebuilds an instance from a parcel.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.FrameItem
import ly.img.android.pesdk.ui.panels.item.FrameOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * @suppress
 */
class UiConfigFrame(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Backing frame list; it starts empty unless restored from a parcel, so no frames are offered
     * until a setFrameList overload fills it.
     */
    private val frameListValue by value<DataSourceIdItemList<FrameItem>>(DataSourceIdItemList(), revertStrategy = RevertStrategy.PRIMITIVE)

    /**
     * Default option entries, kept in the order added: replace, width, then opacity.
     */
    var optionList: DataSourceArrayList<OptionItem> by value<DataSourceArrayList<OptionItem>>(DataSourceArrayList<OptionItem>().apply {
        add(FrameOption(5, R.string.pesdk_frame_button_replace, ImageSource.create(R.drawable.imgly_icon_replace)))
        add(FrameOption(3, R.string.pesdk_frame_button_width, ImageSource.create(R.drawable.imgly_icon_option_align_resize)))
        add(FrameOption(4, R.string.pesdk_frame_button_opacity, ImageSource.create(R.drawable.imgly_icon_option_opacity)))
    }, revertStrategy = RevertStrategy.PRIMITIVE)

    /**
     * The single bring-to-front toggle sits between two SpaceFillItem entries.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by value<DataSourceArrayList<OptionItem>>(DataSourceArrayList<OptionItem>().apply {
        add(SpaceFillItem(1))
        add(ToggleOption(0, R.string.pesdk_frame_button_bringToFront, ImageSource.create(R.drawable.imgly_icon_to_front)))
        add(SpaceFillItem(1))
    }, revertStrategy = RevertStrategy.PRIMITIVE)

    /**
     * @suppress
     */
    override fun hasChanges() = false

    /**
     * Returns the live list instance, so changes made on it go straight into these settings.
     */
    fun getFrameList(): DataSourceIdItemList<FrameItem> = frameListValue

    /**
     * Call it to set your FrameItem List
     *
     * @param frameList your FrameItem List
     *
     * @see UiConfigFrame.getFrameList
     *
     * @see UiConfigFrame.setFrameList
     * @see UiConfigFrame.setFrameList
     */
    fun setFrameList(frameList: ArrayList<FrameItem>?) {
        // Replaces the contents of the existing list in place instead of assigning a new one.
        getFrameList().set(frameList)
    }

    /**
     * Call it to set your FrameItem List
     *
     * @param frameList your FrameItem List
     *
     * @see UiConfigFrame.getFrameList
     *
     * @see UiConfigFrame.setFrameList
     */
    fun setFrameList(vararg frameList: FrameItem) {
        // Wraps the vararg array as a list and uses the same in-place set call.
        getFrameList().set(frameList.asList())
    }

    /**
     * Call it to set your FrameItem List
     *
     * @param frameLists your frameLists List
     *
     * @see UiConfigFrame.getFrameList
     *
     * @see UiConfigFrame.setFrameList
     * @see UiConfigFrame.setFrameList
     */
    @SafeVarargs
    @Suppress("unused")
    @Deprecated("use setFrameList(ArrayList) only if you really need this", ReplaceWith("setFrameList()"), DeprecationLevel.WARNING)
    fun setFrameList(vararg frameLists: ArrayList<FrameItem>?) {
        // Clears first so the result is all given lists joined in argument order, e.g. lists of 2
        // and 3 frames give 5 items.
        getFrameList().clear()
        for (list in frameLists) {
            // A null entry throws NullPointerException here, after the list was already cleared
            // and any earlier lists appended.
            getFrameList().addAll(list!!)
        }
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigFrame> = object : Parcelable.Creator<UiConfigFrame> {
            override fun createFromParcel(source: Parcel): UiConfigFrame {
                return UiConfigFrame(source)
            }

            override fun newArray(size: Int): Array<UiConfigFrame?> {
                return arrayOfNulls(size)
            }
        }
    }
}
