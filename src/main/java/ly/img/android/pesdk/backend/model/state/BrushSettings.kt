package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class BrushSettings : AbsLayerSettings {

  // Event for Settings ===============================================================================================
  @ImglyEvents
  object Event {
    private const val CLASS = "BrushSettings"
    /**
     * Event names are prefixed with the class name, e.g. "BrushSettings.SIZE".
     */
    const val SIZE = "$CLASS.SIZE"
    const val HARDNESS = "$CLASS.HARDNESS"
    const val COLOR = "$CLASS.COLOR"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  constructor() : super() {
    this.painting = Painting()
  }

  /**
   * Size of a brush 0.0f to 1.0f.
   */
  var brushSize by ValueImp(0.05f, Float::class.javaObjectType, RevertStrategy.NONE, false, Event.SIZE)

  /**
   * Hardness of a brush. From 0.0f to 1.0f.
   */
  var brushHardness by ValueImp(0.5f, Float::class.javaObjectType, RevertStrategy.NONE, false, Event.HARDNESS)

  /**
   * Internal color value
   * @see getBrushColor
   */
  private var brushColorValue: Int? by ValueImp<Int?>(null, Int::class.javaObjectType, RevertStrategy.NONE, false, Event.COLOR)

  /**
   * The color value of the brush
   */
  var brushColor: Int
    /**
     * Get the color of the brush or a default color if no color was set
     *
     * @see [hasBrushColor]
     */
    get() = brushColorValue ?: DEFAULT_COLOR
    /**
     * Set a specified color to the brush
     *
     * @see setBrushColor
     */
    set(value) {
      this.brushColorValue = value
    }

  /**
   * Check if a color was already set to the brush
   *
   * @see brushColor
   */
  fun hasBrushColor(): Boolean {
    // True after any explicit set, even if the value equals DEFAULT_COLOR.
    return brushColorValue != null
  }

  /**
   * The painting settings of this Tool
   */
  var painting: Painting by ValueImp(Painting(), Painting::class.java, RevertStrategy.REVERTIBLE_INTERFACE, true)
    private set

  /**
   * The canvas mode of this editor
   */
  override fun layerCanvasMode(): Int? {
    return 2
  }

  /**
   * This is bound if the [SettingsList] was bound
   */
  override fun onBind(stateHandler: StateHandler) {
    super.onBind(stateHandler)

    // Paint data when modified should be stored for revert
    this.saveInitState()
  }

  /****************************************************************************************************/
  /************************* Parcelable ***************************************************************/
  /****************************************************************************************************/

  protected constructor(parcel: Parcel) : super(parcel)

  /****************************************************************************************************/
  /************************* Normal ***************************************************************/
  /****************************************************************************************************/

  override fun getScaleDownFactor(): Float = 1f

  /**
   * Check if the changes of the editor do contain paintings
   */
  override fun hasNonDefaults(): Boolean {
    val paintChunks = painting.paintChunks
    // The chunk list is locked while its size is read. finally releases the lock on the early
    // return too.
    paintChunks.lock()
    try {
      if (paintChunks.size > 0) {
        return true
      }
    } finally {
      paintChunks.unlock()
    }
    return false
  }

  override fun getLayerToolId(): String = "imgly_tool_brush"

  /**
   * {@inheritDoc}
   */
  override fun isSingleton(): Boolean = true

  /**
   * @return whether [Feature.BRUSH] is licensed
   */
  final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.BRUSH)

  /**
   * @return [Brush] based on the current configuration and color
   */
  fun getBrush(): Brush {
    // A snapshot of the current size, hardness and resolved color. Later setting changes do not
    // alter a Brush already returned.
    return Brush(brushSize, brushHardness, brushColor)
  }

  override fun createLayer(): LayerI {
    // Throws if settingsHandler is still null when a layer is requested.
    return PaintGlLayer(settingsHandler!!, this)
  }

  companion object {

    /**
     * Assigning this changes the color reported by every BrushSettings whose own color is unset.
     */
    @JvmField
    var DEFAULT_COLOR = Color.WHITE

    @JvmField
    val CREATOR = object : Parcelable.Creator<BrushSettings> {
      /**
       * {@inheritDoc}
       */
      override fun createFromParcel(source: Parcel): BrushSettings {
        return BrushSettings(source)
      }

      /**
       * {@inheritDoc}
       */
      override fun newArray(size: Int): Array<BrushSettings?> {
        return arrayOfNulls(size)
      }
    }
  }
}
