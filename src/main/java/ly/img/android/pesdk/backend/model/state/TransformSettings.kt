package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMax

open class TransformSettings : AbsLayerSettings {

  /**
   * Constructor
   */
  constructor() : super() {
    // Listeners are told about the crop as soon as an instance exists, including one restored from
    // a parcel.
    notifyCropChanged()
  }

  /**
   * Parcelable Constructor
   */
  protected constructor(parcel: Parcel) : super(parcel) {
    notifyCropChanged()
  }

  protected var orientationRotationValue: Int by ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var aspect: CropAspectAsset? by ValueImp(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true)
  private var aspectRationValue: Double by ValueImp(-1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, false)
  private var horizontalFlippedValue: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)

  private var hasFixedAspect: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var orientationOffset: Float by ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
  private var currentRelativeCropRect: RelativeRectFast by ValueImp(RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0), RelativeRectFast::class.java, RevertStrategy.CLONE_REVERT, true)
  private val cropRectCache: MultiRect = MultiRect.permanent(0f, 0f, 0f, 0f)
  private val isCropRectCacheValid = AtomicBoolean(false)
  private var minRelativeSize = 0.0

  private val imageRect = Rect()
  private val translateAllocation = RectF()

  private var forcePortraitCrop: CropAspectAsset? by ValueImp(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true)
  private var forceLandscapeCrop: CropAspectAsset? by ValueImp(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true)

  /** Events of the transform settings */
  @ImglyEvents
  object Event {
    private const val CLASS = "TransformSettings"

    /** Event to call, when there are changes on the crop settings */
    const val CROP_RECT = "$CLASS.CROP_RECT"
    /** Event to call, when there are changes on rotation */
    const val ROTATION = "$CLASS.ROTATION"
    /** Event to call, when there are changes on orientation */
    const val ORIENTATION = "$CLASS.ORIENTATION"
    /** Event to call, when there are changes on offset at the orientation */
    const val ORIENTATION_OFFSET = "$CLASS.ORIENTATION_OFFSET"
    /** Event to call, when there are changes on the transformation matrix */
    const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
    /** Event to call, when there are changes on the flipping on horizontal axis */
    const val HORIZONTAL_FLIP = "$CLASS.HORIZONTAL_FLIP"
    /** Event to call, when there are changes on aspect configuration */
    const val ASPECT = "$CLASS.ASPECT"
    /** Event to call, when the crop rect will translate; Event could be higher frequent */
    const val CROP_RECT_TRANSLATE = "$CLASS.CROP_RECT_TRANSLATE"
    /** Event to call, when some rollback has made to transform */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  private val limitTransform: Transformation = Transformation.permanent()

  /**
   * The three fair locks are kept separate: imageLock guards the image rect, transformLock the
   * rotation values, and cropCacheLock the cached crop rect.
   */
  private val imageLock = ReentrantReadWriteLock(true)
  private val transformLock = ReentrantReadWriteLock(true)
  private val cropCacheLock = ReentrantReadWriteLock(true)

  /**
   * Adjusts cropRect in place in three steps. First it trims one side to the fixed aspect. Next it
   * shrinks the rect to fit inside the image at the current rotation. Last it moves the center so
   * the rotated rect stays within imageRect.
   */
  private fun checkCropRectLimits(cropRect: MultiRect, imageRect: Rect) {
    var requireChange = false

    var width = cropRect.width().toDouble()
    var height = cropRect.height().toDouble()

    var cropRatio = width / height

    val aspectConfig = getAspectConfig()

    // Check target ratio if not freeCrop
    if (!aspectConfig.isFreeCrop) {
      val targetAspectRatio = aspectConfig.aspect.toDouble()

      // Only the side that is too long is cut. For example, with a target of 1.5 and a 100x100
      // crop (ratio 1), height becomes 100 / 1.5 ≈ 66.7 and width stays 100.
      if (cropRatio != targetAspectRatio) {
        when {
          targetAspectRatio >= cropRatio -> {
            // Set new valid crop rect
            height = width / targetAspectRatio
            requireChange = true
          }
          targetAspectRatio < cropRatio -> {
            // Set new valid crop rect
            width = height * targetAspectRatio
            requireChange = true
          }
        }
        cropRatio = targetAspectRatio
      }
    }

    val multiRect = MultiRect.obtain(cropRect)

    // Check if in image rect
    limitTransform.setRotate(getRotation(), cropRect.centerX(), cropRect.centerY())
    // multiRect now holds the largest rect of the crop's shape that fits inside imageRect when
    // rotated about the crop center. The crop is then scaled down to it, keeping cropRatio.
    limitTransform.mapRectInside(multiRect, imageRect, true)
    val limitRectWidth = multiRect.width().toDouble()
    val limitRectHeight = multiRect.height().toDouble()
    val limitRectRatio = limitRectWidth / limitRectHeight

    when {
      cropRatio >= limitRectRatio && width > limitRectWidth -> {
        // WIDTH Landscape
        width = limitRectWidth
        // Set new valid crop rect
        height = limitRectWidth / cropRatio
        requireChange = true
      }
      cropRatio <= limitRectRatio && height > limitRectHeight -> {
        // HEIGHT Portrait
        height = limitRectHeight
        // Set new valid crop rect
        width = limitRectHeight * cropRatio
        requireChange = true
      }
    }

    if (requireChange) {
      cropRect.set(
        (cropRect.centerX() - width / 2).toFloat(),
        (cropRect.centerY() - height / 2).toFloat(),
        (cropRect.centerX() + width / 2).toFloat(),
        (cropRect.centerY() + height / 2).toFloat()
      )
    }

    // The crop is rotated into image space and limited there, and only its center is copied back.
    // Size was settled above, so this step just shifts the crop.
    multiRect.set(cropRect)
    limitTransform.setRotate(getRotation(), multiRect.centerX(), multiRect.centerY())
    limitTransform.mapRect(multiRect)
    multiRect.setLimits(imageRect)
    cropRect.setCenter(multiRect.centerX(), multiRect.centerY())
    // MultiRect.obtain comes from a pool, so every obtained rect here must be recycled before
    // returning.
    multiRect.recycle()
  }

  private fun getImageRect(): Rect {
    // Filled lazily from LoadState. An image with a zero side keeps the rect empty, so it is
    // re-read on every call.
    if (imageRect.isEmpty) {
      imageLock.write {
        val sourceSize = getStateModel(LoadState::class.java).sourceSize
        imageRect.set(0, 0, sourceSize.width, sourceSize.height)
      }
    }
    return imageRect
  }

  /**
   * This will rotate the image counterclockwise.
   */
  fun changeOrientationCCW() {
    // When flipped, the image is mirrored, so the stored step runs the other way to keep the
    // visible turn counterclockwise. Values other than 0, 90, 180 and 270 reset to 0.
    val rotateCCW = when {
      getOrientationRotation() == 0 -> if (isHorizontalFlipped()) 90 else 270
      getOrientationRotation() == 90 -> if (isHorizontalFlipped()) 180 else 0
      getOrientationRotation() == 180 -> if (isHorizontalFlipped()) 270 else 90
      getOrientationRotation() == 270 -> if (isHorizontalFlipped()) 0 else 180
      else -> 0
    }
    setOrientationRotation(rotateCCW)
  }

  /**
   * This will turn the image 90 degree to the right
   */
  fun changeOrientationCW() {
    // Mirror of changeOrientationCCW: flipped images step the other way so the visible turn is
    // clockwise.
    val rotateCW = when {
      getOrientationRotation() == 0 -> if (isHorizontalFlipped()) 270 else 90
      getOrientationRotation() == 90 -> if (isHorizontalFlipped()) 0 else 180
      getOrientationRotation() == 180 -> if (isHorizontalFlipped()) 90 else 270
      getOrientationRotation() == 270 -> if (isHorizontalFlipped()) 180 else 0
      else -> 0
    }
    setOrientationRotation(rotateCW)
  }

  /**
   * This will flip the image horizontal and will keep the horizontal and vertical axis by the process.
   */
  fun flipHorizontal() {
    setHorizontalFlipped(!isHorizontalFlipped())
  }

  /**
   * This will flip the image vertical and will keep the horizontal and vertical axis by the process.
   * It will be visible as the image changing its scanning direction.
   */
  fun flipVertical() {
    setRotation(getRotation() + 180)
    setHorizontalFlipped(!isHorizontalFlipped())
  }

  /** Returns the current [CropAspectAsset] */
  fun getAspectConfig(): CropAspectAsset {
    // Only used while no aspect is set. It derives one from the crop's pixel size, falling back to
    // the source size when a side is at most 1 px. A zero size gives FREE_CROP.
    return this.aspect ?: {
      val assetConfig = getStateModel(AssetConfig::class.java)
      val loadState = getStateModel(LoadState::class.java)

      val width: Float
      val height: Float

      val multiRect = currentRelativeCropRect.getMultiRect(MultiRect.obtain(), getImageRect())
      width = if (multiRect.width > 1) multiRect.width else loadState.sourceSize.width.toFloat()
      height = if (multiRect.height > 1) multiRect.height else loadState.sourceSize.height.toFloat()
      multiRect.recycle()

      val cropAspectAsset: CropAspectAsset?
      if (width == 0f || height == 0f) cropAspectAsset = CropAspectAsset.FREE_CROP
      else if (forcePortraitCrop == null) {

        val ratio = width / height
        var minimumDistanceRatio = Float.MAX_VALUE
        var cropAssetSelection: CropAspectAsset? = null

        for (cropAspectConfig in assetConfig.getAssetMap(CropAspectAsset::class.java)) {
          val assetRatio = cropAspectConfig.aspect.toFloat()
          val distanceToImage = abs(assetRatio - ratio)

          // The first free-crop asset in map order wins at once. Otherwise the asset with the
          // nearest ratio is chosen, so the order of the asset map matters.
          if (cropAspectConfig.isFreeCrop) {
            // use Free crop / image aspect ratio
            cropAssetSelection = cropAspectConfig
            break
          }

          if (minimumDistanceRatio > distanceToImage) {
            // Find the nearest neighbour aspect
            cropAssetSelection = cropAspectConfig
            minimumDistanceRatio = distanceToImage
          }
        }
        cropAspectAsset = cropAssetSelection
      } else {
        // A result of null, from an empty asset map or unset force assets, makes this method
        // throw.
        cropAspectAsset = if (width / height > 1) forcePortraitCrop else forceLandscapeCrop
      }

      cropAspectAsset
    }() ?: throw IllegalArgumentException("No CropAspectAsset found, please define one.")
  }

  /** Returns aspect ration of crop config, [CropAspectAsset] */
  fun getAspectRation(): Double {
    // -1.0 marks "no fixed ratio", in which case the source image aspect is used.
    return if (aspectRationValue != -1.0) aspectRationValue
    else getStateModel(LoadState::class.java).sourceSize.aspect.toDouble()
  }

  /**
   * Receive the current crop rect.
   * Remember the MultiRect need to be recycled after using.
   *
   * @param multiRect A rect type where the crop values will be written in and return back
   * @return final MultiRect of crop
   */
  fun getCropRect(multiRect: MultiRect): MultiRect {
    cropCacheLock.read {
      if (isCropRectCacheValid.get() && !cropRectCache.isEmpty) {
        multiRect.set(cropRectCache)
        return multiRect
      }
    }

    cropCacheLock.write {
      when {
        // The compareAndSet flips an invalid cache to valid and recomputes under the write lock.
        // If another thread already refilled it between the read and write locks, the else branch
        // copies that result instead. An empty cache always forces a recompute.
        isCropRectCacheValid.compareAndSet(false, true) || cropRectCache.isEmpty -> {
          imageLock.read {
            cropRectCache.set(getCropRect(multiRect, getImageRect()))
            isCropRectCacheValid.set(true)
          }
        }
        else -> multiRect.set(cropRectCache)
      }
    }
    return multiRect
  }

  /**
   * Receive the fit rect. Fit rect is the crop rect but with set horizontal and rotation.
   * this will result in a rect there the image is not rotated but scaled down, so it can fit into the crop rect.
   * Remember the MultiRect need to be recycled after using.
   *
   * @param cropRect A rect where the fit rect is define
   * @return The fit rect in its original aspect ratio and need to be scale to fit the crop rect
   */
  fun getFitRect(cropRect: MultiRect): MultiRect {
    val transformation = obtainImageTransformation()
    return imageLock.read { getFitRect(cropRect, transformation, getImageRect()) }.also { transformation.recycle() }
  }

  /** Current offset on top of the orientation rotation */
  fun getOrientationOffsetRotation(): Float = orientationOffset

  /** Multiple of basic rotation */
  fun getOrientationRotation(): Int = orientationRotationValue

  /** Returns relativ cropRect */
  fun getRelativeCropRect(): RelativeRectFast = currentRelativeCropRect

  /**
   * Sets the new current crop and returns a rect that fits inside the limits.
   *
   * @param imageRect The image rect the crop is limited to
   * @return RelativeRectFast new current crop
   */
  fun getRelativeCropRectInLimits(imageRect: Rect): RelativeRectFast {
    MultiRect.obtain().let {
      getCropRect(it, imageRect).also {
        currentRelativeCropRect.set(imageRect, it)
        setRelativeCropRect(currentRelativeCropRect)
        it.recycle()
      }
    }

    // The limited rect was written back as the relative crop, so the cache is cleared to be
    // rebuilt from it.
    this.isCropRectCacheValid.set(false)
    return currentRelativeCropRect
  }

  /**
   * Returns the current rotations in degree in the range from 0 to 360
   */
  fun getRotation(): Float = transformLock.read {
    (orientationRotationValue + orientationOffset + 360) % 360
  }

  /** Returns the scale factor that will be used into scale down view in Cro-Rect Mode */
  override fun getScaleDownFactor(): Float = DOWN_SCALE_FACTOR_IN_CROP_MODE

  /** Returns `true` if the crop ratio is set to a fixed value */
  fun hasFixedAspect(): Boolean {
    return hasFixedAspect
  }

  override fun hasNonDefaults(): Boolean {
    // An orientation offset up to 0.001 still counts as default.
    return !(currentRelativeCropRect.similarValues(0.0, 0.0, 1.0, 1.0) &&
      !(Math.abs(orientationOffset) > 0.001f) &&
      (aspect == null || aspect!!.isFreeCrop) &&
      orientationRotationValue == 0 &&
      !horizontalFlippedValue)
  }

  override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TRANSFORM)

  /**
   * This state save the current flip state.
   * The flipping happen around the center of the crop rectangle.
   * Remember horizontal flip does not effect the rotation;
   * this mean combine rotation with horizontal flip will result into a visually mirror
   * with a diagonal of the image.
   */
  fun isHorizontalFlipped(): Boolean {
    return horizontalFlippedValue
  }

  override fun layerCanvasMode(): Int? = 48

  /** Returns, if need a crop for the image */
  fun needForceCrop(): Boolean {
    // The stored aspect takes priority. The derived one is only looked up when none is set.
    val cropAspectAsset = aspect ?: getAspectConfig()
    val cropRect = obtainCropRect()
    val cropRatio = imageLock.read {
      (cropRect.width() / cropRect.height())
    }
    cropRect.recycle()
    val inputImageRatio = cropRatio
    val deviationFactor = Math.abs(cropAspectAsset.aspect.toFloat() - inputImageRatio)
    // A deviation of up to 0.01 between crop ratio and asset ratio needs no forced crop.
    return !cropAspectAsset.isFreeCrop && deviationFactor > 0.01
  }

  /** Dispatch the CROP event; use this if you change something inside the rectangle */
  fun notifyCropChanged() = dispatchEvent(Event.CROP_RECT)

  /** See also [.getCropRect] */
  fun obtainCropRect(): MultiRect = MultiRect.obtain().let { getCropRect(it) }

  /** See also [.getFitRect] with [Transformation] */
  fun obtainFitRect(transformation: Transformation): MultiRect {
    imageLock.read {
      return MultiRect.obtain().let { getFitRect(it, transformation, getImageRect()) }
    }
  }

  /** See also [.obtainImageTransformation] */
  fun obtainImageTransformation(): Transformation {
    val cropRect = obtainCropRect()
    val centerX = cropRect.centerX()
    val centerY = cropRect.centerY()
    cropRect.recycle()

    // Rotates about the crop center, then mirrors about that same center, so flipping never moves
    // the crop. The caller must recycle the result.
    return Transformation.obtain().also {
      it.setRotate(getRotation(), centerX, centerY)

      if (isHorizontalFlipped())
        it.postScale(-1f, 1f, centerX, centerY)
    }
  }

  override fun onBind(stateHandler: StateHandler) {
    super.onBind(stateHandler)
  }

  /**
   * Get the load state and saving the size from it.
   * The size is used in other functions for calculation like the limitation of the crop rect.
   *
   * @param loadState From witch state the image source Rect will be saved
   */
  fun onImageRectChanged(loadState: LoadState) {
    val sourceSize = loadState.sourceSize

    // The image rect must be updated before setAspect, because getAspectConfig reads it through
    // the relative crop rect.
    imageLock.write {
      getImageRect().set(0, 0, sourceSize.width, sourceSize.height)
      this.isCropRectCacheValid.set(false)
    }

    setAspect(getAspectConfig())

    // Minimum crop is 64 px on the shorter image side, as a fraction. For example, a 640x480 image
    // gives 64 / 480 ≈ 0.133.
    minRelativeSize = butMax(
      64.0 / min(sourceSize.width, sourceSize.height),
      1.0
    )

    // Runs last, so the saved initial state already holds the derived aspect.
    saveInitState()
  }

  /** Reset all properties of TransformSettings object by calling [.resetRotation] and [.resetCrop] */
  fun resetAll() {
    isCropMaskEnabled = false
    shouldExportWithCropMask = false
    resetRotation()
    resetCrop()
  }

  /** Reset the Crop rect to basic rectangle and sets the apsect ratio to free crop */
  fun resetCrop() {
    aspect = null
    aspectRationValue = -1.0
    this.hasFixedAspect = false
    currentRelativeCropRect = RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0)
    this.isCropRectCacheValid.set(false)
    // ASPECT is sent before CROP_RECT, so listeners see the free aspect when they react to the new
    // full-image crop.
    dispatchEvent(Event.ASPECT)
    notifyCropChanged()
  }

  /** Reset the Rotations to 0, flipping off and Flip Orientation to default to 0 */
  fun resetRotation() {
    setRotation(0f)
    setHorizontalFlipped(false)
    setOrientationRotation(0)
  }

  /**
   * @see ImglySettings.revertState
   */
  override fun revertState(saveState: Settings.SaveState) {
    super.revertState(saveState)
    // Reverted values bypass the setters that normally clear the crop cache.
    isCropRectCacheValid.set(false)
  }

  /**
   * Sets the [CropAspectAsset] for this transformation and notify the aspectEvent.
   * This will NOT change the size of the crop rectangle.
   * When the size of the rect are outside the new constrains, it will be corrected like after rotation
   *
   * @param aspect The new aspect asset
   * @return This transform settings object
   */
  fun setAspect(aspect: CropAspectAsset): TransformSettings {
    this.aspect = aspect

    // Any fixed aspect also stores its ratio. Free crop leaves aspectRationValue unchanged.
    if (aspect.isFreeCrop) {
      this.hasFixedAspect = false
    } else {
      this.hasFixedAspect = true
      this.aspectRationValue = aspect.aspect?.toDouble() ?: -1.0
    }

    // The crop is not resized here. The next getCropRect applies the new limits through
    // checkCropRectLimits.
    isCropRectCacheValid.set(false)

    // The crop mask settings follow the selected asset on every aspect change.
    this.cropMaskColor = aspect.cropMaskColor
    this.cropMaskCornerRadius = aspect.cropMaskCornerRadius
    this.shouldExportWithCropMask = aspect.shouldExportCropMask()
    this.isCropMaskEnabled = aspect.isMaskedCrop

    dispatchEvent(Event.ASPECT)
    return this
  }

  /** Set a new crop rect to transform settings and dispatch calls [.CROP_RECT_TRANSLATE] */
  fun setCropRect(cropRect: MultiRect) {
    val currentRelativeCropRect = this.currentRelativeCropRect
    imageLock.read {
      currentRelativeCropRect.set(getImageRect(), cropRect)
    }
    setRelativeCropRect(currentRelativeCropRect)
  }

  /** See also [.getCropRect] */
  fun setCropRect(cropRect: MultiRect, imageRect: Rect) {
    val relativeCropRect = currentRelativeCropRect
    imageLock.read { relativeCropRect.set(imageRect, cropRect) }
    setRelativeCropRect(relativeCropRect)
  }

  /** See also [.getFitRect] */
  fun setFitRect(transformation: Transformation, screenRect: MultiRect) {
    // The inverse transformation maps the on-screen rect back to unrotated image space. There it
    // is stored relative to the image rect.
    translateAllocation.set(screenRect)
    transformation.obtainInverted().let {
      it.mapRectWithoutRotation(translateAllocation, false)
      it.recycle()
    }
    imageLock.read {
      this.currentRelativeCropRect.set(getImageRect(), translateAllocation)
    }
    setRelativeCropRect(currentRelativeCropRect)
  }

  /**
   * Sets the aspect assets that are forced on the crop. Images with an aspect ratio greater than 1 use
   * the forcePortraitCrop asset, all other images use the forceLandscapeCrop asset.
   * If one id can't be found, the asset of the other id is used for both.
   *
   * @param forceLandscapeCrop Id of the landscape aspect asset
   * @param forcePortraitCrop Id of the portrait aspect asset
   */
  fun setForceCrop(forceLandscapeCrop: String, forcePortraitCrop: String) {
    val assetConfig = getSettingsModel(AssetConfig::class.java)

    this.forcePortraitCrop = assetConfig.getAssetById(CropAspectAsset::class.java, forcePortraitCrop)
    this.forceLandscapeCrop = assetConfig.getAssetById(CropAspectAsset::class.java, forceLandscapeCrop)

    // If one id is missing, both fields end up with the other asset. If both are missing, both
    // stay null.
    if (this.forceLandscapeCrop == null) {
      Log.e("PESDK", "Can't find aspect asset with id:" + forceLandscapeCrop)
      this.forceLandscapeCrop = this.forcePortraitCrop
    }

    if (this.forcePortraitCrop == null) {
      Log.e("PESDK", "Can't find aspect asset with id:" + forcePortraitCrop)
      this.forcePortraitCrop = this.forceLandscapeCrop
    }
  }

  /**
   * See also [.isHorizontalFlipped]
   */
  fun setHorizontalFlipped(horizontalFlipped: Boolean) {
    this.horizontalFlippedValue = horizontalFlipped
    this.isCropRectCacheValid.set(false)

    dispatchEvent(Event.HORIZONTAL_FLIP)
  }

  /**
   * See also [.getOrientationOffsetRotation]
   */
  fun setOrientationOffsetRotation(orientationOffset: Float) {
    transformLock.write {
      this.orientationOffset = orientationOffset
      this.isCropRectCacheValid.set(false)
    }
    dispatchEvent(Event.ROTATION)
    dispatchEvent(Event.ORIENTATION_OFFSET)
  }

  /**
   * See also [.getOrientationRotation]
   */
  fun setOrientationRotation(newOrientationRotation: Int) {
    // A change of parity between 0/180 and 90/270 swaps crop width and height around the same
    // center. Rotating by 180 keeps the crop as is.
    if (orientationRotationValue % 180 != newOrientationRotation % 180) {
      val oldCrop = obtainCropRect()
      oldCrop.set(oldCrop.centerX() - oldCrop.height() / 2f, oldCrop.centerY() - oldCrop.width() / 2f,
        oldCrop.centerX() + oldCrop.height() / 2f, oldCrop.centerY() + oldCrop.width() / 2f)

      if (!hasFixedAspect) {
        //Set new limits before change the aspect ratio
        setCropRect(oldCrop)
        // For free crop the ratio is inverted to follow the swapped sides. The -1.0 "unset" marker
        // stays -1.0, because 1 / -1 = -1.
        aspectRationValue = 1.0 / aspectRationValue
        orientationRotationValue = newOrientationRotation
        this.isCropRectCacheValid.set(false)

        dispatchEvent(Event.ROTATION)
        dispatchEvent(Event.ORIENTATION)
        dispatchEvent(Event.CROP_RECT_TRANSLATE)
      } else {
        // With a fixed aspect, the rotated crop is kept only if some asset matches the inverted
        // ratio within 0.01. Otherwise the rotation still applies, but crop and aspect stay as
        // they were.
        val orientatedAspectRatio = 1.0 / aspectRationValue
        val assetConfig = getSettingsModel(AssetConfig::class.java)
        var validAspect = false

        assetConfig.getAssetMap(CropAspectAsset::class.java).forEach { cropAsset ->
          if (abs(cropAsset.aspect!!.toDouble() - orientatedAspectRatio) < 0.01) {
            aspect = cropAsset
            aspectRationValue = cropAsset.aspect!!.toDouble()
            validAspect = true
          }
        }

        orientationRotationValue = newOrientationRotation
        this.isCropRectCacheValid.set(false)
        dispatchEvent(Event.ROTATION)
        dispatchEvent(Event.ORIENTATION)

        if (validAspect) {
          setCropRect(oldCrop)
          this.isCropRectCacheValid.set(false)

          dispatchEvent(Event.CROP_RECT_TRANSLATE)
          dispatchEvent(Event.ASPECT)
        }
      }
      oldCrop.recycle()
    } else {
      orientationRotationValue = newOrientationRotation
      this.isCropRectCacheValid.set(false)

      dispatchEvent(Event.ROTATION)
      dispatchEvent(Event.ORIENTATION)
    }
  }

  /**
   * See also [.getRelativeCropRect] and [.setCropRect]
   */
  fun setRelativeCropRect(cropRect: RelativeRectFast) {
    // A crop smaller than minRelativeSize on either side is regrown around its center. The shorter
    // side becomes the minimum and the ratio is kept. For example, a ratio of 2 with a minimum of
    // 0.1 gives 0.2 x 0.1.
    val minimumSize = minRelativeSize
    if (cropRect.width() < minimumSize || cropRect.height() < minimumSize) {
      val widthForMinimumSize: Double
      val heightForMinimumSize: Double

      val ratio = cropRect.width() / cropRect.height()
      when {
        ratio > 1 -> {
          widthForMinimumSize = minimumSize * ratio / 2.0
          heightForMinimumSize = minimumSize / 2.0
        }
        else -> {
          widthForMinimumSize = minimumSize / 2.0
          heightForMinimumSize = minimumSize / ratio / 2.0
        }
      }
      cropRect.set(
        cropRect.centerX() - widthForMinimumSize,
        cropRect.centerY() - heightForMinimumSize,
        cropRect.centerX() + widthForMinimumSize,
        cropRect.centerY() + heightForMinimumSize
      )
    }

    // The passed object is stored as is, not copied. Callers such as setCropRect pass
    // currentRelativeCropRect itself after mutating it.
    this.currentRelativeCropRect = cropRect
    this.isCropRectCacheValid.set(false)
    dispatchEvent(Event.CROP_RECT_TRANSLATE)
  }

  /**
   * See also [.getRotation]
   */
  fun setRotation(newRotation: Float) {
    transformLock.write {
      // Splits the angle into a multiple of 90 plus a small offset. For example, 100 gives 90 +
      // 10, and -100 gives -90 + -10, which getRotation reports as 260.
      orientationRotationValue = (newRotation % 360 / 90.0).roundToInt() * 90
      orientationOffset = newRotation - orientationRotationValue
      isCropRectCacheValid.set(false)
    }

    dispatchEvent(Event.ROTATION)
  }

  override fun bringToFront() {}

  override fun createLayer(): TransformUILayer = TransformUILayer(settingsHandler)

  override fun getLayerToolId(): String? = "imgly_tool_transform"

  override fun isSingleton(): Boolean = true

  /** See also [.getFitRect] and [.obtainImageTransformation] */
  fun getFitRect(cropRect: MultiRect, transformation: Transformation): MultiRect {
    imageLock.read {
      return getFitRect(cropRect, transformation, getImageRect())
    }
  }

  /**
   * Writes the current crop rect, limited to the image rect, into the given rect.
   *
   * @param multiRect The variable where the crop rect will write in
   * @param imageRect The image rect the crop is limited to
   * @return Reference al multiRect param
   */
  fun getCropRect(multiRect: MultiRect, imageRect: Rect): MultiRect {
    currentRelativeCropRect.getMultiRect(multiRect, imageRect)
    checkCropRectLimits(multiRect, imageRect)
    return multiRect
  }

  /**
   * Returns the fit rect, without need to obtain a transform object;
   *
   * @param cropRect       The variable where the fit rect will write in
   * @param transformation The transformation that is mapped onto the crop rect
   * @param imageRect      The image rect the crop is limited to
   * @return Reference al cropRect param
   */
  fun getFitRect(cropRect: MultiRect, transformation: Transformation, imageRect: Rect): MultiRect {
    // The crop is limited first, then the transformation is applied without rotation, so the fit
    // rect keeps the crop's limited size and position.
    getCropRect(cropRect, imageRect)
    transformation.mapRectWithoutRotation(cropRect, false)
    return cropRect
  }

  companion object {

    /** The down scale factor in crop mode. */
    @JvmField
    var DOWN_SCALE_FACTOR_IN_CROP_MODE = 1.25f

    /**
     * The [Creator] which maps parcels to [TransformSettings].
     */
    @JvmField
    val CREATOR: Parcelable.Creator<TransformSettings> = object : Parcelable.Creator<TransformSettings> {
      override fun createFromParcel(source: Parcel): TransformSettings {
        return TransformSettings(source)
      }

      override fun newArray(size: Int): Array<TransformSettings?> {
        return arrayOfNulls(size)
      }
    }
  }

  var isCropMaskEnabled: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private set

  var shouldExportWithCropMask: Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private set

  var cropMaskColor: Int by ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private set

  var cropMaskCornerRadius: Float by ValueImp(.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private set

}
