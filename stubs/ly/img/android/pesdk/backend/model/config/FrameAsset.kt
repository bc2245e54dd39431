// Stand-in for the editor SDK's frame and overlay assets: an image drawn around the crop, or blended
// over the photo; without an image, no frame or overlay.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource

abstract class ImageSourceAsset : AbstractAsset {
  val source: ImageSource?

  constructor(id: String, source: ImageSource?) : super(id) {
    this.source = source
  }

  @Suppress("DEPRECATION")
  protected constructor(parcel: Parcel) : super(parcel) {
    source = parcel.readParcelable(ImageSource::class.java.classLoader)
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeParcelable(source, flags)
  }
}

class FrameAsset : ImageSourceAsset {
  constructor(id: String, frameSource: ImageSource?) : super(id, frameSource)
  private constructor(parcel: Parcel) : super(parcel)

  val frameSource get() = source
  val isNonFrame get() = source == null
  override val configType: Class<out AbstractAsset> get() = FrameAsset::class.java

  companion object {
    @JvmField val NONE_FRAME = FrameAsset("imgly_frame_none", null)

    @JvmField val CREATOR = object : Parcelable.Creator<FrameAsset> {
      override fun createFromParcel(source: Parcel) = FrameAsset(source)
      override fun newArray(size: Int) = arrayOfNulls<FrameAsset>(size)
    }
  }
}

class OverlayAsset : ImageSourceAsset {
  constructor(id: String, overlaySource: ImageSource?) : super(id, overlaySource)
  private constructor(parcel: Parcel) : super(parcel)

  override val configType: Class<out AbstractAsset> get() = OverlayAsset::class.java

  companion object {
    @JvmField val NONE_BACKDROP = OverlayAsset("imgly_overlay_none", null)

    @JvmField val CREATOR = object : Parcelable.Creator<OverlayAsset> {
      override fun createFromParcel(source: Parcel) = OverlayAsset(source)
      override fun newArray(size: Int) = arrayOfNulls<OverlayAsset>(size)
    }
  }
}
