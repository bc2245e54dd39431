// Stand-in for the editor SDK's smart sticker config: its providers (weather, time) read nothing here.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class SmartStickerConfig : ImglyState() {
  fun startProvider() {}
  fun stopProvider() {}
}
