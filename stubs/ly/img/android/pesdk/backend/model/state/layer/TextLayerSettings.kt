// Stand-in for the editor SDK's text sticker settings: the text config and where the sticker lies on the image.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

/** Positions are relative to the image size; the text size and width to its shorter side; a width below 0 is not set yet. */
class TextLayerSettings(config: TextStickerConfig) : AbsLayerSettings() {
  var stickerConfig by ValueImp(config, TextStickerConfig::class.java, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.CONFIG")
  var stickerX by ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.POSITION")
  var stickerY by ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.POSITION")
  var stickerRotation by ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.POSITION")
  var stickerTextSize by ValueImp(0.05, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.POSITION")
  var stickerWidth by ValueImp(-1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.BOUNDING_BOX")
  var isHorizontalFlipped by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.POSITION")
  private var positioned by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, false)
  var colorMatrix by ValueImp(ColorMatrix(), ColorMatrix::class.java, RevertStrategy.PRIMITIVE, true, "TextLayerSettings.COLOR_FILTER")

  fun hasInitialPosition() = positioned

  fun setPosition(x: Double, y: Double, rotation: Float, textSize: Double, width: Double) {
    stickerX = x
    stickerY = y
    stickerRotation = rotation
    stickerTextSize = textSize
    stickerWidth = width
    positioned = true
  }

  /** Mirrors the sticker about its vertical axis. */
  fun flipVertical() {
    isHorizontalFlipped = !isHorizontalFlipped
  }

  override fun createLayer(): LayerI = TextGlLayer(settingsHandler!!, this)

  override fun isAllowedWithLicensed() = hasFeature(Feature.TEXT)
}
