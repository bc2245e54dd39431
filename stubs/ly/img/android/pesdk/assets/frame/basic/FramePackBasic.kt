// Stand-in for the editor SDK's basic frame pack: no frame, and one plain placeholder frame.
package ly.img.android.pesdk.assets.frame.basic

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.FrameItem

object FramePackBasic {
  @JvmStatic fun getFramePack() = arrayListOf(
    FrameItem(FrameAsset.NONE_FRAME.id, 0, null, FrameAsset.NONE_FRAME),
    FrameItem("imgly_frame_basic", 0, ImageSource.create(R.drawable.imgly_frame_basic), FrameAsset("imgly_frame_basic", ImageSource.create(R.drawable.imgly_frame_basic))))
}
