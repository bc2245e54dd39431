// Stand-in for the editor SDK's basic overlay pack: no overlay, and one plain placeholder overlay.
package ly.img.android.pesdk.assets.overlay.basic

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.OverlayItem

object OverlayPackBasic {
  @JvmStatic fun getOverlayPack() = arrayListOf(
    OverlayItem(OverlayAsset.NONE_BACKDROP.id, 0, null, OverlayAsset.NONE_BACKDROP),
    OverlayItem("imgly_overlay_basic", 0, ImageSource.create(R.drawable.imgly_overlay_basic), OverlayAsset("imgly_overlay_basic", ImageSource.create(R.drawable.imgly_overlay_basic))))
}
