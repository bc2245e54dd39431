// Stand-in for the editor SDK's asset base: a parcelable item with an id, kept in the AssetConfig by its type.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

abstract class AbstractAsset : Parcelable {
  val id: String

  constructor(id: String) { this.id = id }

  constructor(parcel: Parcel) { id = parcel.readString()!! }

  abstract val configType: Class<out AbstractAsset>

  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id)

  override fun describeContents() = 0

  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as AbstractAsset).id == id

  override fun hashCode() = id.hashCode()
}
