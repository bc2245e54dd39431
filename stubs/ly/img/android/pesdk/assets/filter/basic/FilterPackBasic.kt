// Stand-in for the editor SDK's basic filter pack: no filter, two duotones and the hatch filter.
package ly.img.android.pesdk.assets.filter.basic

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.FilterAssetHatch
import ly.img.android.pesdk.ui.panels.item.FilterItem

object FilterPackBasic {
  @JvmStatic fun getFilterPack() = arrayListOf(
    FilterItem(FilterAsset.NONE_FILTER_ID, 0, null, FilterAsset.NONE_FILER),
    FilterItem("imgly_duotone_desert", 0, null, DuotoneFilterAsset("imgly_duotone_desert", 0xFFFFF7C4.toInt(), 0xFF8A3B00.toInt())),
    FilterItem("imgly_duotone_ocean", 0, null, DuotoneFilterAsset("imgly_duotone_ocean", 0xFFBFF5FF.toInt(), 0xFF00284D.toInt())),
    FilterItem("imgly_filter_hatch", 0, null, FilterAssetHatch("imgly_filter_hatch")))
}
