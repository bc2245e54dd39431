// Stand-in for the editor SDK's font asset: a font file in the app's assets (baseURL), or the default typeface.
package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.e_2

class FontAsset : AbstractAsset {
  private val baseURL: String?

  constructor(identifier: String, baseURL: String?) : super(identifier) {
    this.baseURL = baseURL
  }

  private constructor(parcel: Parcel) : super(parcel) {
    baseURL = parcel.readString()
  }

  val typeface: Typeface by lazy {
    baseURL?.takeIf { it.isNotEmpty() }?.let { runCatching { Typeface.createFromAsset(e_2.b().assets, it) }.getOrNull() } ?: Typeface.DEFAULT
  }

  override val configType: Class<out AbstractAsset> get() = FontAsset::class.java

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(baseURL)
  }

  companion object {
    @JvmField val CREATOR = object : Parcelable.Creator<FontAsset> {
      override fun createFromParcel(source: Parcel) = FontAsset(source)
      override fun newArray(size: Int) = arrayOfNulls<FontAsset>(size)
    }
  }
}
