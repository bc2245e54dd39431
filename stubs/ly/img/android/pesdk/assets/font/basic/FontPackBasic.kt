// Stand-in for the editor SDK's basic font pack: the fonts the text designs name, in the default typeface.
package ly.img.android.pesdk.assets.font.basic

import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.ui.panels.item.FontItem

object FontPackBasic {
  private val IDS = listOf("abril_fatface_regular", "permanent_marker", "wolesbro", "montserrat_light", "roboto_black", "roboto_light", "roboto_black_italic", "roboto_light_italic", "campton_bold")

  @JvmStatic fun getFontPack() = IDS.mapTo(ArrayList()) { FontItem("imgly_font_$it", it, FontAsset("imgly_font_$it", null)) }
}
