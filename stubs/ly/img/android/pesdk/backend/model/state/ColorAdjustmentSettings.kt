// Stand-in for the editor SDK's colour adjustment settings: the values the adjust, clarity and sharpness operations read.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class ColorAdjustmentSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  var sharpness by adjustment(0f)
  var clarity by adjustment(0f)
  var blacks by adjustment(0f)
  var whites by adjustment(0f)
  var temperature by adjustment(0f)
  var gamma by adjustment(1f)
  var shadow by adjustment(0f)
  var highlight by adjustment(0f)
  var exposure by adjustment(0f)
  var contrast by adjustment(1f)
  var saturation by adjustment(1f)
  var brightness by adjustment(0f)

  private fun adjustment(default: Float) = ValueImp(default, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "ColorAdjustmentSettings.CHANGE")

  override fun isAllowedWithLicensed() = hasFeature(Feature.ADJUSTMENTS)
}
