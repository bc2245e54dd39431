// Stand-in for the editor SDK's tool panels: only the main menu panel is shown here.
package ly.img.android.pesdk.ui.panels

abstract class AbstractToolPanel(val toolId: String) {
  open val isCancelable = true
}

/** The main menu: closing it closes the editor. */
class MenuToolPanel : AbstractToolPanel("imgly_tool_mainmenu") {
  override val isCancelable = false
}
