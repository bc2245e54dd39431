// Stand-in for the editor SDK's UI states: the open tool and its buttons' events, the theme, the crop-tool rule.
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.panels.MenuToolPanel

class UiStateMenu : ImglyState() {
  /** No tool panel but the main menu is built here. */
  val currentTool: AbstractToolPanel = MenuToolPanel()

  /**
   * This stub ignores toolId and only dispatches TOOL_OPEN, so currentTool stays the main menu;
   * the SDK's menu state opens the tool with that id.
   */
  fun openMainTool(toolId: String) = dispatchEvent(Event.TOOL_OPEN)
  fun goBackwards(revert: Boolean) = dispatchEvent(if (revert) Event.CANCEL_CLICKED else Event.ACCEPT_CLICKED)
  fun notifyCloseClicked() = dispatchEvent(Event.CLOSE_CLICKED)
  fun notifyCancelClicked() = dispatchEvent(Event.CANCEL_CLICKED)
  fun notifyAcceptClicked() = dispatchEvent(Event.ACCEPT_CLICKED)

  object Event {
    const val TOOL_OPEN = "UiStateMenu.TOOL_OPEN"
    const val CLOSE_CLICKED = "UiStateMenu.CLOSE_CLICKED"
    const val CANCEL_CLICKED = "UiStateMenu.CANCEL_CLICKED"
    const val ACCEPT_CLICKED = "UiStateMenu.ACCEPT_CLICKED"
  }
}

class UiConfigTheme @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  var theme by ValueImp(ly.img.android.pesdk.ui.R.style.Theme_Imgly, Int::class.javaObjectType, RevertStrategy.NONE, false)
}

class UiConfigAspect @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  enum class ForceCrop { SHOW_TOOL_NEVER, SHOW_TOOL_WHEN_CROP_UNMATCHED, SHOW_TOOL_ALWAYS }

  var forceCropMode by ValueImp(ForceCrop.SHOW_TOOL_NEVER, ForceCrop::class.java, RevertStrategy.NONE, false)
}

/** The filters the filter tool lists. */
class UiConfigFilter @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  val filterList = ly.img.android.pesdk.ui.utils.DataSourceIdItemList<ly.img.android.pesdk.ui.panels.item.FilterItem>()
  fun setFilterList(items: List<ly.img.android.pesdk.ui.panels.item.FilterItem>) = filterList.set(items)
}

/** The fonts the text tool lists. */
class UiConfigText @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  val fontList = ly.img.android.pesdk.ui.utils.DataSourceIdItemList<ly.img.android.pesdk.ui.panels.item.FontItem>()
  fun setFontList(items: List<ly.img.android.pesdk.ui.panels.item.FontItem>) = fontList.set(items)
}

/** The overlays the overlay tool lists. */
class UiConfigOverlay @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  val overlayList = ly.img.android.pesdk.ui.utils.DataSourceIdItemList<ly.img.android.pesdk.ui.panels.item.OverlayItem>()
  fun setOverlayList(items: List<ly.img.android.pesdk.ui.panels.item.OverlayItem>) = overlayList.set(items)
}
