/*
 * Keeps the sticker tool's UI configuration as parcelable settings: the sticker categories, the
 * option list, the quick-option bar and the color palette. Each of these is a data-source list
 * with a default value. The setter methods change a list's contents in place through set rather
 * than replacing the list object. addToPersonalStickerList finds the personal category by its
 * fixed id, creates it at index 1 on first use and then appends the sticker.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.StateEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.StickerOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A null source builds the defaults. A non-null Parcel goes to ImglySettings, and CREATOR uses
 * this path to rebuild the object.
 */
class UiConfigSticker(source: Parcel? = null) : ImglySettings(source) {
    /**
     * This private backing list starts empty. It is exposed read-only through stickerLists, so its
     * contents change only through set or add on the same instance.
     */
    private var stickerListsValue: DataSourceIdItemList<AbstractIdItem> by immutableValues<DataSourceIdItemList<AbstractIdItem>, AbstractIdItem>(
        DataSourceIdItemList()
    )

    /**
     * There is no setter, so callers replace the categories through setStickerLists, which keeps
     * this same list object.
     */
    val stickerLists: DataSourceIdItemList<AbstractIdItem>
        get() = stickerListsValue

    /**
     * These are the default option entries in the order they are added. Because this property is a
     * public var, a caller can also swap in a whole new list.
     */
    var optionList: DataSourceArrayList<OptionItem> by immutableValues(
        DataSourceArrayList<OptionItem>().apply {
            add(StickerOption(14))
            add(StickerOption(13))
            add(StickerColorOption(2, 0))
            add(StickerColorOption(1, 0))
            add(StickerOption(12))
            add(StickerOption(10))
            add(StickerOption(11))
        }
    )
    /**
     * The two SpaceFillItem entries split the bar into three runs: add and delete, then flip and
     * bring-to-front, then undo and redo.
     */
    var quickOptionList: DataSourceArrayList<OptionItem> by immutableValues(
        DataSourceArrayList<OptionItem>().apply {
            add(
                QuickOptionItem(
                    0,
                    R.string.pesdk_sticker_button_add,
                    image = ImageSource.create(R.drawable.imgly_icon_add)
                )
            )
            add(
                QuickOptionItem(
                    7,
                    R.string.pesdk_sticker_button_delete,
                    image = ImageSource.create(R.drawable.imgly_icon_delete)
                )
            )
            add(SpaceFillItem(1))
            add(
                QuickOptionItem(
                    3,
                    R.string.pesdk_sticker_button_flipH,
                    image = ImageSource.create(R.drawable.imgly_icon_horizontal_flip)
                )
            )
            add(
                ToggleOption(
                    6,
                    R.string.pesdk_sticker_button_bringToFront,
                    imageSource = ImageSource.create(R.drawable.imgly_icon_to_front)
                )
            )
            add(SpaceFillItem(1))
            add(HistoryOption(9, R.drawable.imgly_icon_undo, false))
            add(HistoryOption(8, R.drawable.imgly_icon_redo, false))
        }
    )

    /**
     * The palette puts the pipette entry first, followed by fixed colors. The negative hex
     * literals are ARGB ints written as signed Kotlin values.
     */
    var stickerColorList: DataSourceArrayList<ColorItem> by immutableValues<DataSourceArrayList<ColorItem>, ColorItem>(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))
            add(ColorItem(R.string.pesdk_common_title_transparentColor, ColorAsset(Color.TRANSPARENT)))
            add(ColorItem(R.string.pesdk_common_title_whiteColor, ColorAsset(Color.WHITE)))
            add(ColorItem(R.string.pesdk_common_title_grayColor, ColorAsset(-0x828283)))
            add(ColorItem(R.string.pesdk_common_title_blackColor, ColorAsset(Color.BLACK)))
            add(ColorItem(R.string.pesdk_common_title_lightBlueColor, ColorAsset(-0x993301)))
            add(ColorItem(R.string.pesdk_common_title_blueColor, ColorAsset(-0x997901)))
            add(ColorItem(R.string.pesdk_common_title_purpleColor, ColorAsset(-0x799901)))
            add(ColorItem(R.string.pesdk_common_title_orchidColor, ColorAsset(-0x42981d)))
            add(ColorItem(R.string.pesdk_common_title_pinkColor, ColorAsset(-0x9a35)))
            add(ColorItem(R.string.pesdk_common_title_redColor, ColorAsset(-0x18afb0)))
            add(ColorItem(R.string.pesdk_common_title_orangeColor, ColorAsset(-0xd77ab)))
            add(ColorItem(R.string.pesdk_common_title_goldColor, ColorAsset(-0x1339a)))
            add(ColorItem(R.string.pesdk_common_title_yellowColor, ColorAsset(-0x89d)))
            add(ColorItem(R.string.pesdk_common_title_oliveColor, ColorAsset(-0x34009b)))
            add(ColorItem(R.string.pesdk_common_title_greenColor, ColorAsset(-0x63106a)))
            add(ColorItem(R.string.pesdk_common_title_aquamarinColor, ColorAsset(-0xab0016)))
        }
    )
        /**
         * The setter is private, so outside code changes the palette only through
         * setStickerColorList, which overwrites the contents of this list.
         */
        private set

    /**
     * This returns false whatever the lists contain.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * The vararg array is copied into a List before set replaces the existing categories.
     */
    fun setStickerLists(vararg stickerLists: AbstractIdItem) {
        this.stickerLists.set(stickerLists.toList())
    }

    fun setStickerLists(stickerLists: List<AbstractIdItem>) {
        this.stickerLists.set(stickerLists)
    }

    /**
     * The varargs become a List and replace every current palette entry.
     */
    fun setStickerColorList(vararg stickerColorList: ColorItem) {
        this.stickerColorList.set(stickerColorList.toList())
    }

    /**
     * This overload takes an ArrayList, not any List, and hands it straight to set.
     */
    fun setStickerColorList(stickerColorList: ArrayList<ColorItem>) {
        this.stickerColorList.set(stickerColorList)
    }

    /**
     * findById returns null when no item carries the id. The caller then decides whether to create
     * one.
     */
    fun getStickerList(id: String): AbstractIdItem? {
        return this.stickerLists.findById(id)
    }

    /**
     * On the first call the category is created with this sticker's thumbnail and an empty array,
     * then looked up again before the sticker is appended. On later calls the lookup succeeds and
     * only the append runs. If an item with this id exists but is not a StickerCategoryItem, the
     * cast throws.
     */
    fun addToPersonalStickerList(imageStickerItem: ImageStickerItem) {
        var categoryItem: StickerCategoryItem? =
            getStickerList(PERSONAL_STICKER_CATEGORY_ID) as StickerCategoryItem?
        if (categoryItem == null) {
            // The personal category is inserted right after the first category.
            stickerLists.add(
                1, StickerCategoryItem(
                    PERSONAL_STICKER_CATEGORY_ID,
                    R.string.pesdk_sticker_category_name_custom,
                    imageStickerItem.thumbnailSource,
                    arrayOf()
                )
            )
            // The non-null cast means a failed lookup throws here rather than appending to
            // nothing.
            categoryItem = getStickerList(PERSONAL_STICKER_CATEGORY_ID) as StickerCategoryItem
        }
        categoryItem.stickerList.add(imageStickerItem)
    }

    companion object {
        /**
         * addToPersonalStickerList uses this single id both to find the personal category and to
         * create it.
         */
        const val PERSONAL_STICKER_CATEGORY_ID = "imgly_sticker_category_personal"

        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSticker> = object : Parcelable.Creator<UiConfigSticker> {
            // The parcel is passed to the constructor so that ImglySettings restores the state.
            override fun createFromParcel(source: Parcel): UiConfigSticker {
                return UiConfigSticker(source)
            }

            // The array slots start as null and are filled by the caller.
            override fun newArray(size: Int): Array<UiConfigSticker?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The Event enum declares no events.
     */
    @StateEvents
    enum class Event {
    }
}
