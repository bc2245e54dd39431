/*
 * Holds the main menu's UI configuration as parcelable settings: the tool list, an optional
 * initial tool id and the undo/redo quick options. On creation the tool list gets a default tool
 * for each enabled feature, but only while it is still empty, so a list given earlier through
 * setToolList or read from a parcel is kept. getInitialTool decides which tool opens first,
 * letting the crop settings of UiConfigAspect force the transform tool when no initial tool was
 * set. Both hasChanges and hasNonDefaults always report false.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.all.R
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigMainMenu(parcel: Parcel? = null) : ImglySettings(parcel), Parcelable {

    /**
     * Explicit initial tool id; while null, getInitialTool may pick the transform tool or return
     * null.
     */
    private var initialToolValue: String? by value<String?>(null, revertStrategy = RevertStrategy.NONE)
    /**
     * The setter is private, so outside code changes the tools only through the list's contents,
     * e.g. via setToolList.
     */
    var toolList: DataSourceIdItemList<ToolItem> by value<DataSourceIdItemList<ToolItem>>(DataSourceIdItemList(), revertStrategy = RevertStrategy.NONE)
        private set

    /**
     * Default quick options: a space filler, then undo and redo history entries.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by value<DataSourceArrayList<OptionItem>>(DataSourceArrayList<OptionItem>().apply {
        add(SpaceFillItem(1))
        add(HistoryOption(0, R.drawable.imgly_icon_undo, false))
        add(HistoryOption(1, R.drawable.imgly_icon_redo, false))
    }, revertStrategy = RevertStrategy.PRIMITIVE)

    override fun hasNonDefaults() = false

    /**
     * @suppress
     */
    override fun hasChanges() = false

    override fun onCreate() {
        super.onCreate()

        // Defaults go only into an empty list; the order of the checks below is the order of the
        // tools in the list.
        if (toolList.size == 0) {
            // Trim needs both the TRIM feature and the VESDK product, so other products never get
            // it even with the feature enabled.
            if (hasFeature(Feature.TRIM) && getProduct() == IMGLYProduct.VESDK) {
                toolList.add(ToolItem("imgly_tool_trim", R.string.vesdk_video_trim_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_trim)))
            }
            if (hasFeature(Feature.TRANSFORM)) {
                // Uses the shared TRANSFORM_TOOL_ID so this entry matches the id that
                // getInitialTool returns.
                toolList.add(ToolItem(TRANSFORM_TOOL_ID, R.string.pesdk_transform_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_transform)))
            }
            if (hasFeature(Feature.FILTER)) {
                toolList.add(ToolItem("imgly_tool_filter", R.string.pesdk_filter_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_filters)))
            }
            if (hasFeature(Feature.ADJUSTMENTS)) {
                toolList.add(ToolItem("imgly_tool_adjustment", R.string.pesdk_adjustments_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_adjust)))
            }
            if (hasFeature(Feature.FOCUS)) {
                toolList.add(ToolItem("imgly_tool_focus", R.string.pesdk_focus_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_focus)))
            }
            if (hasFeature(Feature.STICKER)) {
                toolList.add(ToolItem("imgly_tool_sticker_selection", R.string.pesdk_sticker_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_sticker)))
            }
            if (hasFeature(Feature.TEXT)) {
                toolList.add(ToolItem("imgly_tool_text", R.string.pesdk_text_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_text)))
            }
            if (hasFeature(Feature.TEXT_DESIGN)) {
                toolList.add(ToolItem("imgly_tool_text_design", R.string.pesdk_textDesign_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_text_design)))
            }
            if (hasFeature(Feature.OVERLAY)) {
                toolList.add(ToolItem("imgly_tool_overlay", R.string.pesdk_overlay_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_overlay)))
            }
            if (hasFeature(Feature.FRAME)) {
                toolList.add(ToolItem("imgly_tool_frame", R.string.pesdk_frame_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_frame)))
            }
            if (hasFeature(Feature.BRUSH)) {
                toolList.add(ToolItem("imgly_tool_brush", R.string.pesdk_brush_title_name,
                        ImageSource.create(R.drawable.imgly_icon_tool_brush)))
            }
        }
    }


    fun getInitialTool(): String? {
        try {
            // An explicit initial tool wins: forced crop is checked only when none was set and the
            // transform feature is enabled.
            if (initialToolValue == null && hasFeature(Feature.TRANSFORM)) {
                // Example: with SHOW_TOOL_WHEN_CROP_UNMATCHED and needForceCrop() false, no branch
                // returns, so the method falls through and returns the null initial tool.
                when (getStateModel(UiConfigAspect::class.java).forceCropMode) {
                    UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS -> return TRANSFORM_TOOL_ID
                    UiConfigAspect.ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED -> {
                        val transformSettings = getStateModel(TransformSettings::class.java)
                        if (transformSettings.needForceCrop()) {
                            return TRANSFORM_TOOL_ID
                        }
                    }
                    else -> {}
                }
            }
        } catch (e: NoClassDefFoundError) {
            //UiConfigAspect may be missing from the classpath
        }

        // Reached when forced crop does not apply or UiConfigAspect cannot be loaded; returns the
        // explicit id or null.
        return initialToolValue
    }


    /**
     * Call it to set your ToolItem List
     *
     * @param toolList the ToolItem n Array List form
     *
     * @see UiConfigMainMenu.toolList
     * @see UiConfigMainMenu.setToolList
     */
    fun setToolList(toolList: ArrayList<ToolItem>) {
        // Replaces the contents of the existing list in place, keeping the same list instance.
        this.toolList.set(toolList)
    }

    /**
     * Call it to set your ToolItem List
     *
     * @param toolList the ToolItem List
     *
     * @see UiConfigMainMenu.toolList
     * @see UiConfigMainMenu.setToolList
     */
    fun setToolList(vararg toolList: ToolItem) {
        // Same in-place replacement, with the vararg array wrapped as a list.
        this.toolList.set(toolList.asList())
    }

    fun setInitialTool(initialTool: String) {
        // Only stored here; once set, getInitialTool returns this id and skips the forced crop
        // check.
        this.initialToolValue = initialTool
    }

    companion object {
        /**
         * Shared by the default transform tool entry and the forced crop result of getInitialTool.
         */
        private const val TRANSFORM_TOOL_ID = "imgly_tool_transform"

        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigMainMenu> = object : Parcelable.Creator<UiConfigMainMenu> {
            override fun createFromParcel(source: Parcel): UiConfigMainMenu {
                return UiConfigMainMenu(source)
            }

            override fun newArray(size: Int): Array<UiConfigMainMenu?> {
                return arrayOfNulls(size)
            }
        }
    }
}
