// Stand-in for the editor SDK's frame asset: an image drawn around the crop; without one, no frame.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource

class FrameAsset : AbstractAsset {
  val frameSource: ImageSource?

  constructor(id: String, frameSource: ImageSource?) : super(id) {
    this.frameSource = frameSource
  }

  @Suppress("DEPRECATION")
  private constructor(parcel: Parcel) : super(parcel) {
    frameSource = parcel.readParcelable(ImageSource::class.java.classLoader)
  }

  val isNonFrame get() = frameSource == null

  override val configType: Class<out AbstractAsset> get() = FrameAsset::class.java

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeParcelable(frameSource, flags)
  }

  companion object {
    @JvmField val NONE_FRAME = FrameAsset("imgly_frame_none", null)

    @JvmField val CREATOR = object : Parcelable.Creator<FrameAsset> {
      override fun createFromParcel(source: Parcel) = FrameAsset(source)
      override fun newArray(size: Int) = arrayOfNulls<FrameAsset>(size)
    }
  }
}
