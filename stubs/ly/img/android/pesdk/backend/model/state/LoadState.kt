// Stand-in for the editor SDK's LoadState: what the loaded source is, and its size.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class LoadState : ImglyState() {
  enum class SourceType { UNKNOWN, IMAGE, VIDEO, BROKEN }

  var sourceType = SourceType.UNKNOWN
    private set
  var sourceSize: ImageSize = ImageSize.ZERO
    private set
  var imageSource: ImageSource? = null
    private set

  fun loadSourceInfo() {
    val source = getStateModel(LoadSettings::class.java).source?.let { ImageSource.create(it) }
    val size = source?.size ?: ImageSize.ZERO
    imageSource = source
    sourceSize = size
    sourceType = if (size.isZero) SourceType.BROKEN else SourceType.IMAGE
    dispatchEvent(if (size.isZero) Event.SOURCE_IS_BROKEN else Event.SOURCE_INFO)
  }

  object Event {
    const val SOURCE_INFO = "LoadState.SOURCE_INFO"
    const val SOURCE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN"
  }
}
