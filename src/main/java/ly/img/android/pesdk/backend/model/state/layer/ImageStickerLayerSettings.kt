package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange

import java.lang.reflect.InvocationTargetException

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.MathUtils

/**
 * This class contains the state for the sticker to show and its attached filter values.
 */
open class ImageStickerLayerSettings : SpriteLayerSettings {

  /**
   * Creates a new settings for the given [ImageStickerAsset].
   *
   * @param stickerConfig the sticker config to set.
   */
  constructor(stickerConfig: ImageStickerAsset) {
    // The asset is stored as given, without lifting a variant child to its multi image parent;
    // createLayer does that lifting later.
    stickerConfigValue = stickerConfig
    // variantCount is a plain field, not an ImglySettings value, so it has to be copied from the
    // config whenever the config is set.
    variantCount = stickerConfig.variantCount
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    // variantCount is a plain field, so it is taken from the restored config.
    variantCount = stickerConfigValue?.variantCount ?: 1
    // Rebuilds the matrix from the restored adjustment and color values. The pre and post matrices
    // are plain fields and start as null here.
    updateColorMatrix()
  }

  // Replaces a variant asset by its multi image parent and selects the matching variant.
  private fun unwrapChildToParent(asset: ImageStickerAsset): ImageStickerAsset {
    // A variant child is replaced only when its parent is a MultiImageStickerAsset that lists the
    // child's id. In that case variant is set as a side effect. In every other case the asset
    // comes back unchanged.
    asset.parentId?.let {
      val parent = settingsHandler.get(AssetConfig::class)
          .getAssetById(ImageStickerAsset::class.java, it)
      if (parent is MultiImageStickerAsset) {
        for (i in 0 until parent.variantCount) {
          if (parent.getVariantAsset(i).id == asset.id) {
            variant = i
            return parent
          }
        }
      }
    }
    return asset
  }

  @Throws(
      IllegalAccessException::class,
      InstantiationException::class,
      NoSuchMethodException::class,
      InvocationTargetException::class)
  override fun createLayer(): LayerI {
    // takeIf skips setStickerConfig, and with it a CONFIG event, when the stored asset is already
    // a parent or has no parent.
    stickerConfigValue?.let(::unwrapChildToParent)?.takeIf { it != stickerConfigValue }?.let {
      setStickerConfig(it)
    }
    // The layer class depends on the GIF format, which is why setStickerConfig rebuilds the layer
    // when the format changes between GIF and non-GIF.
    if (getStickerConfig().stickerSource.imageFormat == ImageFileFormat.GIF && product == IMGLYProduct.VESDK) {
      try {
        return Class.forName("ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer")
            .getConstructor(StateHandler::class.java, ImageStickerLayerSettings::class.java)
            .newInstance(settingsHandler!!, this) as LayerI
      } catch (err: ClassNotFoundException) {
        // Only a missing class falls back to the static layer. The other reflective exceptions are
        // rethrown to the caller, as declared in @Throws.
        Log.w("IMGLY", "We have detected a GIF sticker but the module `backend:sticker-animated` is not included, the sticker will be displayed without animation.")
      }
    }
    return StickerGlLayer(settingsHandler!!, this)
  }

  /**
   * Returns the brightness that should be applied to the sticker.
   *
   * @return the brightness value.
   */
  @FloatRange(from = -1.0, to = 1.0)
  fun getBrightness() = brightnessValue

  /**
   *
   * Returns the [ColorMatrix] to apply to the sticker filter.
   *
   * @return the [ColorMatrix] to apply to the sticker filter.
   */
  override fun getColorMatrix() = colorMatrixValue

  /**
   * Returns the contrast that should be applied to the sticker.
   *
   * @return the contrast value.
   */
  @FloatRange(from = -1.0, to = 1.0)
  fun getContrast() = contrastValue

  /**
   * Returns the colorized filter color.
   *
   * @return the colorized filter color.
   */
  @ColorInt
  override fun getInkColor() = inkColorValue

  /**
   * Returns the opacity that should be applied to the sticker.
   *
   * @return the opacity value.
   */
  @FloatRange(from = 0.0, to = 1.0)
  fun getOpacity() = opacityValue

  /**
   * Calculates and returns the real displayed height depending on the sticker size and the sticker
   * aspect ratio.
   *
   * @return the real displayed height
   */
  fun getRelativeHeight() =
      if (serializeAspect < 1) stickerSizeValue else (stickerSizeValue / serializeAspect)

  /**
   * Calculates and returns the real displayed width depending on the sticker size and the sticker
   * aspect ratio.
   *
   * @return the real displayed width
   */
  fun getRelativeWidth() = if (serializeAspect < 1) stickerSizeValue * serializeAspect else stickerSizeValue

  /**
   * Returns the saturation that should be applied to the sticker.
   *
   * @return the saturation value.
   */
  @FloatRange(from = -1.0, to = 1.0)
  fun getSaturation() = saturationValue

  /**
   * Returns the sticker config asset that provides the sticker bitmap.
   *
   * @return the sticker config asset that provides the sticker bitmap.
   */
  open fun getStickerConfig(): ImageStickerAsset =
      (stickerConfigValue as? MultiImageStickerAsset)?.getVariantAsset(variant)
          ?: stickerConfigValue!!

  /**
   * Returns the sticker rotation between 0 and 360 degree.
   *
   * @return the sticker rotation between 0 and 360 degree.
   */
  @FloatRange(from = 0.0, to = 360.0)
  override fun getStickerRotation() = stickerRotationValue

  /**
   * Scale the sticker size.
   *
   * @return the current scale.
   */
  fun getStickerSize() = MathUtils.clamp(stickerSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

  /**
   * Returns the sticker X position as relative value of the canvas width.
   *
   * @return the sticker X position as relative value of the canvas width.
   */
  override fun getStickerX() = normalizedX

  /**
   * Returns the sticker Y position as relative value of the canvas height.
   *
   * @return the sticker Y position as relative value of the canvas height.
   */
  override fun getStickerY() = normalizedY

  /**
   * Returns the tint filter color.
   *
   * @return the tint filter color.
   */
  @ColorInt
  override fun getTintColor() = tintColorValue

  /**
   * Tint is checked first, but the two color setters each clear the other value. A color of 0
   * cannot be told apart from "unset", so it always means NONE.
   */
  fun getTintMode() = when {
    tintColorValue != 0 -> TintMode.SOLID
    inkColorValue != 0 -> TintMode.COLORIZED
    else -> TintMode.NONE
  }

  /**
   * Returns whether the sticker was added by the user to the center or it's from auto placement.
   *
   * @return whether the sticker was added by the user to the center or it's from auto placement.
   */
  fun hasInitialPosition() = hasInitialPosition

  /**
   * Returns whether the sticker has multiple variants.
   *
   * @return true if the sticker has multiple variants, false otherwise.
   */
  fun hasVariants() = variantCount > 1

  /**
   * The layer is allowed only when the license includes the STICKER feature.
   */
  override fun isAllowedWithLicensed() = hasFeature(Feature.STICKER)

  /**
   * Returns whether the sticker should be displayed horizontal mirrored.
   *
   * @return whether the sticker should be displayed horizontal mirrored.
   * @see flipHorizontal
   */
  override fun isHorizontalFlipped() = horizontalMirrored

  override fun layerCanvasMode() = 4

  /**
   * Sets the variant to the next one.
   */
  fun nextVariant() {
    // Wraps around: with 3 variants, variant 2 becomes 0. variantCount must be at least 1, because
    // Int % 0 throws ArithmeticException.
    variant = (variant + 1) % variantCount
    dispatchEvent(ImageStickerLayerSettings.Event.CONFIG)
  }

  /**
   * Forces the sticker layer to get and handle a new version of the sticker resource, if the
   * resource get changed.
   */
  fun refreshContent() {
    dispatchEvent(ImageStickerLayerSettings.Event.CONFIG)
  }

  /**
   * The pre and post matrices are not settings values, so a revert leaves them in place. The
   * combined matrix is then rebuilt from the reverted inputs.
   */
  override fun revertState() {
    super.revertState()
    updateColorMatrix()
  }

  /**
   * Sets the sticker brightness. *(range from -1.0 to 1.0)*
   *
   * @param value the brightness value to set.
   */
  fun setBrightness(@FloatRange(from = -1.0, to = 1.0) value: Float) {
    brightnessValue = value
    updateColorMatrix()
  }

  /**
   * Sets the sticker contrast. *(range from -1.0 to 1.0)*
   *
   * @param value the contrast value to set.
   */
  fun setContrast(@FloatRange(from = -1.0, to = 1.0) value: Float) {
    contrastValue = value
    updateColorMatrix()
  }

  /**
   * Sets the sticker opacity. *(range from 0.0 to 1.0)*
   *
   * @param value the opacity value to set.
   */
  fun setOpacity(@FloatRange(from = 0.0, to = 1.0) value: Float) {
    opacityValue = value
    updateColorMatrix()
  }

  /**
   * Sets the post concat color matrix. It will be concatenate to the sticker color matrix after
   * all other transformations. So it can't be reverted.
   */
  fun setPostConcatColorMatrix(matrix: ColorMatrix?) {
    postConcatColorMatrix = matrix
  }

  /**
   * Sets the pre concat color matrix. It will be concatenate to the sticker color matrix before
   * the saturation, contrast, brightness and opacity adjustments. So it can't be reverted.
   */
  fun setPreConcatColorMatrix(matrix: ColorMatrix?) {
    preConcatColorMatrix = matrix
  }

  /**
   * Sets the sticker saturation. *(range from -1.0 to 1.0)*
   *
   * @param value the saturation value to set.
   */
  fun setSaturation(@FloatRange(from = -1.0, to = 1.0) value: Float) {
    saturationValue = value
    updateColorMatrix()
  }

  /**
   * Sets a colorized color to the sticker. If there was a tint color set, this will reset the tint
   * color.
   *
   * @param color the colorized color to set.
   */
  fun setStickerColorizeColor(@ColorInt color: Int) {
    inkColorValue = color
    // Clears the tint, because the tint branch in updateColorMatrix and getTintMode would
    // otherwise win over the colorize color.
    tintColorValue = 0
    // INK_COLOR has the same string value as COLORIZE_COLOR, so both dispatches carry one event
    // name.
    dispatchEvent(ImageStickerLayerSettings.Event.INK_COLOR)
    dispatchEvent(ImageStickerLayerSettings.Event.COLORIZE_COLOR)
    updateColorMatrix()
  }

  /**
   * Sets the [ImageStickerAsset] to use for this sticker.
   *
   * @param rawValue the [ImageStickerAsset] to be presented in this sticker.
   */
  open fun setStickerConfig(rawValue: ImageStickerAsset) {
    val value = rawValue.let(::unwrapChildToParent)
    // A reload is needed only when the GIF status differs between the old and new asset. On the
    // first assignment the old value is null, so there is no reload.
    val reload = stickerConfigValue?.let {
      (value.stickerSource.imageFormat == ImageFileFormat.GIF)
          .xor(stickerConfigValue?.stickerSource?.imageFormat == ImageFileFormat.GIF)
    } ?: false

    // The layer is detached and reset while layer creation is locked. The next layer is then built
    // only after the new config is in place.
    if (reload) {
      onDetached()
      layerCreationLock.lock()
      resetLayer()
    }
    stickerConfigValue = value

    variantCount = value.variantCount
    // Keeps the variant in range when the new asset has fewer variants: variant 4 with 3 variants
    // becomes 1.
    variant %= value.variantCount

    if (reload) {
      layerCreationLock.unlock()
      onAttached()
    }
    dispatchEvent(ImageStickerLayerSettings.Event.CONFIG)
  }

  override fun setStickerInk(@ColorInt color: Int) {
    setStickerColorizeColor(color)
  }

  /**
   * Sets a tint color to the sticker. If there was a colorized color set, this will reset the
   * colorized color. All non transparent pixel will have this color and the alpha channel will
   * be multiplied with the pixel alpha channel.
   *
   * @param color the tint color to set.
   */
  fun setStickerSolidColor(@ColorInt color: Int) {
    // Clears the colorize color, so only the solid tint is applied.
    tintColorValue = color
    inkColorValue = 0
    dispatchEvent(ImageStickerLayerSettings.Event.TINT_COLOR)
    dispatchEvent(ImageStickerLayerSettings.Event.SOLID_COLOR)
    updateColorMatrix()
  }

  override fun setStickerTint(@ColorInt color: Int) {
    setStickerSolidColor(color)
  }

  protected fun updateColorMatrix() {
    // Every step below post-concatenates, so the matrix must start from identity or earlier
    // results would stack up.
    colorMatrixValue.reset()

    // RGB is replaced by the tint color. The translation column takes 0..255, so red is not
    // divided. Alpha becomes pixel alpha × tint alpha, for example 255 × 0.5 = 127.5.
    if (tintColorValue != 0) {
      // Create a tint color matrix
      val red = Color.red(tintColorValue).toFloat()
      val green = Color.green(tintColorValue).toFloat()
      val blue = Color.blue(tintColorValue).toFloat()
      val alpha = (Color.alpha(tintColorValue) / 255f)

      val saturationMatrix = ColorMatrix()
      saturationMatrix.setSaturation(0f)
      saturationMatrix.postConcat(
          ColorMatrix(
              floatArrayOf(
                  0f, 0f, 0f, 0f, red,
                  0f, 0f, 0f, 0f, green,
                  0f, 0f, 0f, 0f, blue,
                  0f, 0f, 0f, alpha, 0f)))

      colorMatrixValue.postConcat(saturationMatrix)
    } else if (inkColorValue != 0) {
      // Create a colorize color matrix
      val matrix = ColorMatrix()
      // Desaturates, then scales each gray channel by the color. Gray 200 with a color of (255,
      // 128, 0) gives roughly (200, 100, 0).
      colorMatrixValue.setSaturation(0f)

      colorMatrixValue.postConcat(
          ColorMatrix(
              floatArrayOf(
                  Color.red(inkColorValue) / 255f, 0f, 0f, 0f, 0f,
                  0f, Color.green(inkColorValue) / 255f, 0f, 0f, 0f,
                  0f, 0f, Color.blue(inkColorValue) / 255f, 0f, 0f,
                  0f, 0f, 0f, Color.alpha(inkColorValue) / 255f, 0f)))

      colorMatrixValue.postConcat(matrix)
    }

    // The order is fixed: color mode, the pre matrix, then saturation, contrast, brightness and
    // opacity, then the post matrix. Reordering these steps changes the result.
    preConcatColorMatrix?.let(colorMatrixValue::postConcat)

    colorMatrixValue.postConcat(ColorMatrixUtils.generateSaturationMatrix(saturationValue))
    colorMatrixValue.postConcat(ColorMatrixUtils.generateContrastMatrix(contrastValue))
    colorMatrixValue.postConcat(ColorMatrixUtils.generateBrightnessMatrix(brightnessValue))
    colorMatrixValue.postConcat(ColorMatrixUtils.generateOpacityMatrix(opacityValue))
    postConcatColorMatrix?.let(colorMatrixValue::postConcat)

    // This dispatches after the matrix is complete, so listeners always read the finished matrix.
    dispatchEvent(ImageStickerLayerSettings.Event.COLOR_FILTER)
  }

  /**
   * Set the sticker to be horizontal (in relation to the canvas) mirrored.
   *
   * @return the current [ImageStickerLayerSettings]
   */
  override fun flipHorizontal(): ImageStickerLayerSettings {
    horizontalMirrored = !isHorizontalFlipped()
    dispatchEvent(ImageStickerLayerSettings.Event.FLIP_HORIZONTAL)

    // The changed orientation invalidates the current placement.
    dispatchEvent(ImageStickerLayerSettings.Event.PLACEMENT_INVALID)
    return this
  }

  /**
   * Set the sticker to be vertical (in relation to the canvas) mirrored.
   *
   * @return the current [ImageStickerLayerSettings]
   */
  override fun flipVertical(): ImageStickerLayerSettings {
    // Rotating by 180 degrees and mirroring horizontally together equal a vertical mirror. A
    // rotation of 270 becomes 90.
    stickerRotationValue = (stickerRotationValue + 180) % 360
    horizontalMirrored = !isHorizontalFlipped()
    dispatchEvent(ImageStickerLayerSettings.Event.FLIP_VERTICAL)

    dispatchEvent(ImageStickerLayerSettings.Event.PLACEMENT_INVALID)
    return this
  }

  override fun setColorMatrix(filter: ColorMatrix): ImageStickerLayerSettings {
    // This sets only the pre matrix. It is concatenated on the next updateColorMatrix call.
    preConcatColorMatrix = filter
    return this
  }

  /**
   * Set the sticker position, size an rotation.
   *
   * @param xValue         horizontal position (between 0..1) left to right
   * @param yValue         vertical position (between 0..1) top to down
   * @param rotationValue  rotation (between 0..360)
   * @param stickerSizeVal the relative size of the StickerConfig
   * @return the current [ImageStickerLayerSettings]
   */
  override fun setPosition(
      xValue: Double, yValue: Double, rotationValue: Float, stickerSizeVal: Double): ImageStickerLayerSettings {
    normalizedX = xValue
    normalizedY = yValue
    stickerSizeValue = stickerSizeVal
    stickerRotationValue = rotationValue
    // Marks the position as set explicitly rather than by auto placement.
    hasInitialPosition = true

    dispatchEvent(ImageStickerLayerSettings.Event.POSITION)
    dispatchEvent(ImageStickerLayerSettings.Event.PLACEMENT_INVALID)
    return this
  }

  /**
   * Set the sticker rotation
   *
   * @param rotationValue the rotation value of the sticker
   * @return the current [ImageStickerLayerSettings]
   */
  override fun setStickerRotation(rotationValue: Float): ImageStickerLayerSettings {
    stickerRotationValue = rotationValue
    dispatchEvent(ImageStickerLayerSettings.Event.POSITION)
    dispatchEvent(ImageStickerLayerSettings.Event.PLACEMENT_INVALID)
    return this
  }

  /**
   * As with the parameterless revert, the matrix is derived state and is rebuilt after the values
   * are restored.
   */
  override fun revertState(saveState: Settings.SaveState) {
    super.revertState(saveState)
    updateColorMatrix()
  }

  override fun describeContents() = 0

  @ImglyEvents
  object Event {
    private const val CLASS = "ImageStickerLayerSettings"
    const val POSITION = "$CLASS.POSITION"
    const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"
    const val COLORIZE_COLOR = "$CLASS.COLORIZE_COLOR"
    /**
     * These aliases hold the same string as the new names, so a listener on either name receives
     * the event.
     */
    @Deprecated("Use COLORIZE_COLOR instead") const val INK_COLOR = COLORIZE_COLOR
    const val COLOR_FILTER = "$CLASS.COLOR_FILTER"
    const val SOLID_COLOR = "$CLASS.SOLID_COLOR"
    @Deprecated("Use SOLID_COLOR instead") const val TINT_COLOR = SOLID_COLOR
    const val FLIP_HORIZONTAL = "$CLASS.FLIP_HORIZONTAL"
    const val FLIP_VERTICAL = "$CLASS.FLIP_VERTICAL"
    const val CONFIG = "$CLASS.CONFIG"
    const val EDIT_MODE = "$CLASS.EDIT_MODE"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  /**
   * Possible modes to tint a sticker. (Colorize or Solid)
   *
   * Use [getTintMode] to check which mode is currently active.
   *
   * @see getTintMode
   */
  enum class TintMode(val id: String) {
    NONE("none"),
    SOLID("solid"),
    COLORIZED("colorized")
  }

  override fun getLayerToolId() = "imgly_tool_sticker_options"

  override fun getScaleDownFactor() = 1f

  override fun hasNonDefaults() = true

  override fun isSingleton() = false

  companion object {
    /**
     * The minimal scaling [getStickerSize] can be.
     */
    @JvmField
    var MIN_STICKER_SCALING = 0.05

    /**
     * The maximum scaling [getStickerSize] can be.
     */
    @JvmField
    var MAX_STICKER_SCALING = 2.5

    /**
     * Parcelable requires this static creator. It restores through the protected Parcel
     * constructor.
     */
    @JvmField
    val CREATOR = object : Parcelable.Creator<ImageStickerLayerSettings> {
      override fun createFromParcel(source: Parcel) = ImageStickerLayerSettings(source)

      override fun newArray(size: Int) = arrayOfNulls<ImageStickerLayerSettings>(size)
    }
  }

  /// Settings properties & getter / setter
  private var stickerRotationValue: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  /**
   * The default position, 0.5, is the center of the canvas.
   */
  private var normalizedX: Double by ImglySettings.ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var normalizedY: Double by ImglySettings.ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  /**
   * The default size is 0.75, and getStickerSize clamps it between MIN_STICKER_SCALING and
   * MAX_STICKER_SCALING.
   */
  private var stickerSizeValue: Double by ImglySettings.ValueImp(0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var horizontalMirrored: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  protected open var stickerConfigValue: ImageStickerAsset? by ImglySettings.ValueImp<ImageStickerAsset?>(null, ImageStickerAsset::class.java, RevertStrategy.CLONE_REVERT, true)
  private val colorMatrixValue: ColorMatrix by ImglySettings.ValueImp(ColorMatrix(), null, RevertStrategy.PRIMITIVE, true)
  private var tintColorValue: Int by ImglySettings.ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var inkColorValue: Int by ImglySettings.ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var contrastValue: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var brightnessValue: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var saturationValue: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var opacityValue: Float by ImglySettings.ValueImp(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var hasInitialPosition: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)

  /**
   * The aspect ratio of the sticker, used to calculate the relative width and height.
   */
  var serializeAspect: Double by ImglySettings.ValueImp(1.0, Double::class.javaObjectType, RevertStrategy.NONE, true)

  private var variant: Int by ImglySettings.ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  /**
   * This field is not held by ImglySettings, so it does not take part in revertState.
   */
  private var variantCount: Int = 1

  /**
   * Both matrices are plain fields outside ImglySettings, which is why the setters describe them
   * as not revertible.
   */
  private var postConcatColorMatrix: ColorMatrix? = null
  private var preConcatColorMatrix: ColorMatrix? = null
}
