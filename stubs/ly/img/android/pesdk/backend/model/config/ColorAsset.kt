// Stand-in for the editor SDK's colour asset: one ARGB colour.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

class ColorAsset(val color: Int) : Parcelable {
  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(color)
  override fun describeContents() = 0

  companion object {
    @JvmField val CREATOR = object : Parcelable.Creator<ColorAsset> {
      override fun createFromParcel(source: Parcel) = ColorAsset(source.readInt())
      override fun newArray(size: Int) = arrayOfNulls<ColorAsset>(size)
    }
  }
}
