package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.DrawableRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.utils.ViewUtils

/**
 * Class that is used for toggle options
 */
open class ToggleOption : OptionItem {

    /**
     * Read only in onBind, so a change reaches the views on their next bind.
     */
    protected var enabledFlag: Boolean = true

    public override val layout: Int
        get() = R.layout.imgly_list_item_quick_option

    /**
     * Construct the ToggleOption
     *
     * @param id The technical id to manage the Item set and grab a clear item
     * @param nameId the resource id of the name
     * @param imageId the resource id if the icon
     * @param enabledFlag initial enable state
     */
    @JvmOverloads
    public constructor(id: Int, nameId: Int, @DrawableRes imageId: Int, enabledFlag: Boolean = true) : this(id, nameId, ImageSource.create(imageId), enabledFlag)

    /**
     * Construct the ToggleOption
     *
     * @param id The technical id to manage the Item set and grab a clear item
     * @param nameId the resource id of the name
     * @param imageSource     [ly.img.android.pesdk.backend.decoder.ImageSource] of the icon
     * @param enabledFlag initial enable state
     */
    @JvmOverloads
    public constructor(id: Int, nameId: Int, imageSource: ImageSource, enabledFlag: Boolean = true) : super(id, nameId, imageSource) {
        this.enabledFlag = enabledFlag
    }

    /**
     * Construct the ToggleOption
     *
     * @param id       The technical id to manage the Item set and grab a clear item
     * @param drawable the resource id if the icon
     * @param enabledFlag initial enable state
     */
    @JvmOverloads
    public constructor(id: Int, @DrawableRes drawable: Int, enabledFlag: Boolean = true) : this(id, "", ImageSource.create(drawable), enabledFlag)

    /**
     * Construct the ToggleOption
     *
     * @param id          The technical id to manage the Item set and grab a clear item
     * @param name        the name that will get displayed
     * @param imageSource the drawable of the icon
     * @param enabledFlag initial enable state
     */
    @JvmOverloads
    public constructor(id: Int, name: String, imageSource: ImageSource, enabledFlag: Boolean = true) : super(id, name, imageSource) {
        this.enabledFlag = enabledFlag
    }

    /**
     * Construct the ToggleOption
     *
     * @param id          The technical id to manage the Item set and grab a clear item
     * @param name        the name that will get displayed
     * @param drawable    the resource id if the icon
     * @param enabledFlag initial enable state
     */
    @JvmOverloads
    public constructor(id: Int, name: String, @DrawableRes drawable: Int, enabledFlag: Boolean = true) : this(id, name, ImageSource.create(drawable), enabledFlag)

    /**
     * Only the superclass reads from the parcel, so a restored ToggleOption keeps the default
     * enabledFlag of true.
     */
    protected constructor(parcel: Parcel) : super(parcel)

  override fun onBind(item: View) {
        super.onBind(item)
        // Reaches every descendant, because eachChild recurses by default. The root item view
        // itself is left untouched.
        ViewUtils.eachChild(item) { view ->
            view.isFocusable = false
            view.isEnabled = enabledFlag
        }
    }

    /**
     * You can set the enabled flag on the ToggleOption
     *
     * @param enabled new enable state
     */
    public fun setEnabled(enabled: Boolean) {
        // Only stores the flag. Bound views keep their old enabled state until onBind runs again.
        enabledFlag = enabled
    }

    public override fun describeContents(): Int {
        return 0
    }

    /**
     * Toggle options are never marked as selected in the list.
     */
    public override val isSelectable: Boolean
        get() = false

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ToggleOption> = object : Parcelable.Creator<ToggleOption> {
            override fun createFromParcel(source: Parcel): ToggleOption {
                return ToggleOption(source)
            }

            override fun newArray(size: Int): Array<ToggleOption?> {
                return arrayOfNulls(size)
            }
        }
    }

}
