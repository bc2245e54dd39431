// Stand-in for the editor SDK's frame settings: the frame, its width scale and opacity; its layer is the frame layer.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.FrameGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

class FrameSettings : AbsLayerSettings {
  constructor() : super()
  private constructor(parcel: Parcel) : super(parcel)

  var frameConfig by ValueImp(FrameAsset.NONE_FRAME, FrameAsset::class.java, RevertStrategy.PRIMITIVE, true, "FrameSettings.FRAME_CONFIG")
  var frameScale by ValueImp(0.1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "FrameSettings.FRAME_SCALE")
  var frameOpacity by ValueImp(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "FrameSettings.FRAME_OPACITY")

  override fun createLayer(): LayerI = FrameGlLayer(settingsHandler!!, this)

  override fun isSingleton() = true

  override fun isAllowedWithLicensed() = hasFeature(Feature.FRAME)
}
