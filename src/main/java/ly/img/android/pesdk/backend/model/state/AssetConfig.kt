/*
 * Keeps asset collections keyed by asset class, each a ConfigMap, with crop aspect assets
 * preloaded. addAsset sends each asset to the map for its configType. getAssetMap and
 * internalGetAssetMap create and store a type's map on first use, so later calls share it. Lookups
 * by class and ID go through getAssetById or requireAssetById. Change tracking always reports no
 * changes and no non-default values.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap

class AssetConfig(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * An [ConfigMap] of [AbstractAsset] that can be stored and managed separately.
   */
  private var assetMaps by ValueImp(HashMap<Class<out AbstractAsset>, ConfigMap<in AbstractAsset>>().also {
    // Seeds the crop aspect map with the free crop and seven width:height ratios, listing each
    // non-square ratio with its inverse, e.g. 16:9 and 9:16.
    it[CropAspectAsset::class.java] = ConfigMap<AbstractAsset>(CropAspectAsset::class.java).also {
      it.add(CropAspectAsset.FREE_CROP)
      it.add(CropAspectAsset("imgly_crop_1_1", 1, 1, false))
      it.add(CropAspectAsset("imgly_crop_16_9", 16, 9, false))
      it.add(CropAspectAsset("imgly_crop_9_16", 9, 16, false))
      it.add(CropAspectAsset("imgly_crop_4_3", 4, 3, false))
      it.add(CropAspectAsset("imgly_crop_3_4", 3, 4, false))
      it.add(CropAspectAsset("imgly_crop_3_2", 3, 2, false))
      it.add(CropAspectAsset("imgly_crop_2_3", 2, 3, false))
    }
  }, HashMap::class.java, RevertStrategy.PRIMITIVE, true)

  /****************************************************************************************************/
  /************************* Parcelable ***************************************************************/
  /****************************************************************************************************/

  override fun describeContents() = 0
  /**
   * Both return false whatever assets were added, so assets never count as edits.
   */
  override fun hasChanges(): Boolean = false
  override fun hasNonDefaults(): Boolean = false


  /****************************************************************************************************/
  /************************* Normal ***************************************************************/
  /****************************************************************************************************/

  private fun internalGetAssetMap(c: Class<out AbstractAsset>): ConfigMap<in AbstractAsset> {
    // Stores a newly created empty map so later lookups and adds reuse the same instance.
    return assetMaps[c] ?: ConfigMap<AbstractAsset>(
      c as Class<AbstractAsset>).also {
        assetMaps[c] = it
    }
  }

  fun addAsset(vararg configs: AbstractAsset) = addAsset(false, *configs)

  fun <T : AbstractAsset?> getAssetById(type: Class<T>, id: String?): T? {
    // Returns null when no map exists for the type and, unlike getAssetMap, creates none.
    return assetMaps[type]?.get(id) as T?
  }

  fun <T : AbstractAsset> getAssetMap(type: Class<T>): ConfigMap<T> {
    return (assetMaps[type] ?: ConfigMap<T>(
      type).also {
      assetMaps[type] = it as ConfigMap<in AbstractAsset>
    }) as ConfigMap<T>
  }

  fun <T : AbstractAsset?> requireAssetById(type: Class<T>, id: String): T {
    return getAssetById(type, id) ?: throw RuntimeException(
      "No asset found with ID \"$id\" and type \"$type\"")
  }

  fun addAsset(update: Boolean, vararg configs: AbstractAsset) {
    var currentMap: ConfigMap<in AbstractAsset>? = null

    // Consecutive assets of the same configType reuse the previous map, so three crop assets in a
    // row need one lookup; a type change fetches or creates the next map.
    for (it in configs) {
      val map: ConfigMap<in AbstractAsset>
      if (currentMap == null || it.configType != currentMap.configType) {
        map = internalGetAssetMap(it.configType)
        currentMap = map
      }

      // With update set, addOrReplace is used; otherwise plain add.
      if (update) {
        currentMap?.addOrReplace(it)
      } else {
        currentMap?.add(it)
      }

    }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<AssetConfig> {
      override fun createFromParcel(source: Parcel): AssetConfig {
        return AssetConfig(source)
      }

      override fun newArray(size: Int): Array<AssetConfig?> {
        return arrayOfNulls(size)
      }
    }
  }
}
