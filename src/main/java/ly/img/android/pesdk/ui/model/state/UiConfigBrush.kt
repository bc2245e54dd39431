/*
 * Holds the brush tool's settings: the color palette, an optional default color, the hardness and
 * size limits, and two option lists. Each setting is a delegated ImglySettings value. CREATOR
 * rebuilds an instance by handing a Parcel to the constructor. getDefaultBrushColor reads
 * colorList only while no default is stored. Once it derives and stores one, later palette changes
 * through setBrushColorList no longer affect it.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.brush.R
import ly.img.android.pesdk.ui.panels.item.BrushColorOption
import ly.img.android.pesdk.ui.panels.item.BrushOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * CREATOR passes a Parcel here to restore an instance. Otherwise the null default is used for a
 * fresh one.
 */
class UiConfigBrush(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Palette entries in display-list order. Index 0 is the pipette item, which
     * getDefaultBrushColor skips.
     */
    private var colorList: DataSourceArrayList<ColorItem> by ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(
                ColorPipetteItem(
                    R.string.pesdk_common_title_pipettableColor
                )
            )
            add(
                ColorItem(
                    R.string.pesdk_common_title_whiteColor,
                    ColorAsset(0xffffffff.toInt())
                )
            )
            add(ColorItem(R.string.pesdk_common_title_grayColor, ColorAsset(0xff7d7d7d.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blackColor, ColorAsset(0xff000000.toInt())))
            add(
                ColorItem(
                    R.string.pesdk_common_title_lightBlueColor,
                    ColorAsset(0xff66CCFF.toInt())
                )
            )
            add(
                ColorItem(
                    R.string.pesdk_common_title_blueColor,
                    ColorAsset(0xff6686FF.toInt())
                )
            )
            add(
                ColorItem(
                    R.string.pesdk_common_title_purpleColor,
                    ColorAsset(0xff8666FF.toInt())
                )
            )
            add(
                ColorItem(
                    R.string.pesdk_common_title_orchidColor,
                    ColorAsset(0xffBD67E3.toInt())
                )
            )
            add(
                ColorItem(
                    R.string.pesdk_common_title_pinkColor,
                    ColorAsset(0xffFF65CB.toInt())
                )
            )
            add(ColorItem(R.string.pesdk_common_title_redColor, ColorAsset(0xffE75050.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orangeColor, ColorAsset(0xffF28855.toInt())))
            add(ColorItem(R.string.pesdk_common_title_goldColor, ColorAsset(0xffFECC66.toInt())))
            add(ColorItem(R.string.pesdk_common_title_yellowColor, ColorAsset(0xffFFF763.toInt())))
            add(ColorItem(R.string.pesdk_common_title_oliveColor, ColorAsset(0xffCBFF65.toInt())))
            add(ColorItem(R.string.pesdk_common_title_greenColor, ColorAsset(0xff9CEF96.toInt())))
            add(ColorItem(R.string.pesdk_common_title_aquamarinColor, ColorAsset(0xff54FFEA.toInt())))
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf()
    )

    /**
     * null means no default has been chosen or derived yet. getDefaultBrushColor fills it in on
     * first use.
     */
    private var defaultBrushColor: Int? by ValueImp<Int?>(
        null,
        Int::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf()
    )

    /**
     * With these defaults, hardness ranges from 0.01 to 1 and size from 0 to 0.125 (1/8).
     */
    var maximumHardness: Float by ValueImp(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    var minimumHardness: Float by ValueImp(0.01f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    var maximumSize: Float by ValueImp(1f / 8f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    var minimumSize: Float by ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())

    /**
     * Entries keep their insertion order: delete, a fixed spacer and a fill spacer,
     * bring-to-front, another fill spacer, then undo and redo.
     */
    val quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(
                QuickOptionItem(
                    7, R.string.pesdk_brush_button_delete,
                    ImageSource.create(R.drawable.imgly_icon_delete)
                )
            )
            add(SpaceItem(48))
            add(SpaceFillItem(1))
            add(
                ToggleOption(
                    6, R.string.pesdk_brush_button_bringToFront,
                    ImageSource.create(R.drawable.imgly_icon_to_front)
                )
            )
            add(SpaceFillItem(1))
            add(
                HistoryOption(
                    3, R.drawable.imgly_icon_undo,
                    false
                )
            )
            add(
                HistoryOption(
                    2, R.drawable.imgly_icon_redo,
                    false
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf()
    )

    /**
     * The color option comes first, followed by the size option and then the hardness option.
     */
    val optionList: DataSourceArrayList<BrushOption> by ValueImp(
        DataSourceArrayList<BrushOption>().apply {
            add(
                BrushColorOption(
                    4,
                    0
                )
            )
            add(
                BrushOption(
                    1, R.string.pesdk_brush_button_size,
                    ImageSource.create(R.drawable.imgly_icon_option_align_resize)
                )
            )
            add(
                BrushOption(
                    5, R.string.pesdk_brush_button_hardness,
                    ImageSource.create(R.drawable.imgly_icon_option_hardness)
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf()
    )

    /**
     * Reports no changes, whatever values are set.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * Exposed with the ArrayList type, so callers don't see the DataSourceArrayList type.
     */
    fun getBrushColorList(): ArrayList<ColorItem> {
        return colorList
    }

    /**
     * Passes the new items to the existing list's set instead of reassigning the property. Returns
     * this so that calls can be chained.
     */
    fun setBrushColorList(brushColorList: DataSourceArrayList<ColorItem>): UiConfigBrush {
        colorList.set(brushColorList)
        return this
    }

    /**
     * Vararg form: the items are wrapped into a List in the order given before being passed to
     * set.
     */
    fun setBrushColorList(
        vararg brushColorList: ColorItem
    ): UiConfigBrush {
        colorList.set(listOf(*brushColorList))
        return this
    }

    /**
     * A value stored here is always returned ahead of any color derived from the palette.
     */
    fun setDefaultBrushColor(i1: Int): UiConfigBrush {
        defaultBrushColor = i1
        return this
    }

    // Without an explicit default, the first non-pipette color of the list is used and remembered
    fun getDefaultBrushColor(): Int {
        val color = defaultBrushColor
        if (color != null) {
            return color
        }
        // Reached only when no default is stored. An empty palette throws here, so callers must
        // keep at least one item or set a default first.
        if (colorList.size <= 0) {
            throw RuntimeException("The UiConfigBrush.colorList is empty, please provide at minimum one item or set UiConfigBrush.setDefaultBrushColor(String id)")
        }
        // Example: with the default palette, the pipette at index 0 is skipped and the white
        // item's color is taken and stored.
        val firstColor = colorList.firstOrNull { it !is ColorPipetteItem }?.data?.color
        if (firstColor != null) {
            defaultBrushColor = firstColor
            return firstColor
        }
        // Reached when no item past the pipette check yields a color, for example when every entry
        // is a pipette. White is returned but not stored, so the lookup runs again on the next
        // call.
        return Color.WHITE
    }

    companion object {

        @JvmField
        val CREATOR =
            object : Parcelable.Creator<UiConfigBrush> {
                override fun createFromParcel(source: Parcel): UiConfigBrush {
                    return UiConfigBrush(source)
                }

                // Creates an array of the requested size with every slot null, as used when a
                // Parcel reads a typed array.
                override fun newArray(size: Int): Array<UiConfigBrush?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
