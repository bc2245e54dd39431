// Stand-in for the editor SDK's LoadState: what the loaded source is, and its size; read from the
// LoadSettings' source when first asked for, or again by loadSourceInfo.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class LoadState : ImglyState() {
  enum class SourceType { UNKNOWN, IMAGE, VIDEO, BROKEN }

  private var loaded = false
  private var type = SourceType.UNKNOWN
  private var size: ImageSize = ImageSize.ZERO
  private var image: ImageSource? = null

  val sourceType: SourceType get() = loadedInfo().type
  val sourceSize: ImageSize get() = loadedInfo().size
  val imageSource: ImageSource? get() = loadedInfo().image

  private fun loadedInfo() = apply { if (!loaded) loadSourceInfo() }

  fun loadSourceInfo() {
    loaded = true
    val source = getStateModel(LoadSettings::class.java).source?.let { ImageSource.create(it) }
    size = source?.size ?: ImageSize.ZERO
    image = source
    type = if (size.isZero) SourceType.BROKEN else SourceType.IMAGE
    dispatchEvent(if (size.isZero) Event.SOURCE_IS_BROKEN else Event.SOURCE_INFO)
  }

  object Event {
    const val SOURCE_INFO = "LoadState.SOURCE_INFO"
    const val SOURCE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN"
  }
}
