// Stand-in for the editor SDK's asset map: the assets of one type, by id, in the order they were added.
package ly.img.android.pesdk.linker

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

class ConfigMap<T : AbstractAsset?>(val configType: Class<out T>) : Iterable<T>, Parcelable {
  private val items = LinkedHashMap<String, T>()

  fun add(item: T) = apply { items.putIfAbsent(item!!.id, item) }
  fun addOrReplace(item: T) = apply { items[item!!.id] = item }
  operator fun get(id: String?): T? = items[id]
  override fun iterator() = items.values.iterator()

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeSerializable(configType)
    dest.writeList(items.values.toList())
  }

  override fun describeContents() = 0

  companion object {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    @JvmField val CREATOR = object : Parcelable.Creator<ConfigMap<*>> {
      override fun createFromParcel(source: Parcel): ConfigMap<*> =
        ConfigMap(source.readSerializable() as Class<AbstractAsset>).apply {
          ArrayList<AbstractAsset>().also { source.readList(it, configType.classLoader) }.forEach { add(it) }
        }
      override fun newArray(size: Int) = arrayOfNulls<ConfigMap<*>>(size)
    }
  }
}
