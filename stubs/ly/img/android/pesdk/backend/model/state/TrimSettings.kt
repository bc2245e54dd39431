// Stand-in for the editor SDK's trim settings: the part of a video source that is exported.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  var startTimeInNanoseconds by ValueImp(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TrimSettings.START_TIME")
  /** -1: the end of the source. */
  var endTimeInNanoseconds by ValueImp(-1L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TrimSettings.END_TIME")

  override fun isAllowedWithLicensed() = hasFeature(Feature.TRIM)
}
