package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable

/** The hatch (pencil strokes) filter; it has no data beyond its id. */
class FilterAssetHatch : FilterAsset {
  constructor(id: String) : super(id)

  private constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<FilterAssetHatch> = object : Parcelable.Creator<FilterAssetHatch> {
      override fun createFromParcel(source: Parcel): FilterAssetHatch = FilterAssetHatch(source)

      override fun newArray(size: Int): Array<FilterAssetHatch?> = arrayOfNulls(size)
    }
  }
}
