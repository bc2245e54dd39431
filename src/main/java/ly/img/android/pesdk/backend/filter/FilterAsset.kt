package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * Static configuration for an Filter on an image, video etc.
 * You can implement youre own filter classes by extending [FilterAsset]
 */
open class FilterAsset : AbstractAsset {

  /**
   * Cleared on the first draw, so setup never runs again for this instance.
   */
  protected var needSetup: Boolean = true
  /**
   * SetupInit instances add themselves here when constructed. They are run once and dropped on the
   * first draw.
   */
  private val setupBlocks = ArrayList<SetupInit<*>>()

  open val neutralStartPoint: Float = 0f
  open val defaultIntensityValue: Float = 1f

  interface FilterConfigIntensity


  /**
   * Runs the pending setup once and calls [onDrawTextureFiltered].
   */
  fun drawTextureFiltered(texture: GlTexture) {
    // Setup blocks run before glSetup so glSetup can read their values. Both run in the GL context
    // of the first draw.
    if (needSetup) {
      needSetup = false
      setupBlocks.forEach { it.init() }
      setupBlocks.clear()
      glSetup()
    }
    onDrawTextureFiltered(texture)
  }

  /**
   * Override this method and do all OpenGL related initialisation for you filter.
   * The OpenGL context is the same as in [onDrawTextureFiltered]
   *
   * @see SetupInit
   */
  protected open fun glSetup() {
  }

  /**
   * Override this method and put you openGL code here.
   * The OpenGL context is the same which [glSetup]
   */
  open fun onDrawTextureFiltered(texture: GlTexture) {
  }


  /**
   * Deferred value for GL resources. The initializer runs on the first drawTextureFiltered, not at
   * construction, so reading it earlier yields null cast to T.
   */
  protected inner class SetupInit<T>(internal var initializer: () -> T) {
    private var value: Any? = null

    init {
      setupBlocks.add(this)
    }

    fun getValue(): T {
      @Suppress("UNCHECKED_CAST")
      return value as T;
    }

    fun init() {
      value = initializer()
    }

    override fun toString(): String {
      return getValue().toString()
    }

    /**
     * Lets a property be declared as "val x by SetupInit { ... }".
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return getValue()
    }

  }


  protected constructor(id: String) : super(id) {
  }


  /**
   * configType is alway the [FilterAsset].
   */
  override val configType: Class<out AbstractAsset>
    get() = FilterAsset::class.java

  /**
   * Intensity support is signalled only by implementing the FilterConfigIntensity marker
   * interface.
   */
  fun hasIntensityConfig(): Boolean {
    return this is FilterConfigIntensity
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
  }

  companion object {
    const val NONE_FILTER_ID = "imgly_filter_none"

    /**
     * Shared instance for the no-filter id.
     */
    @JvmField
    val NONE_FILER = FilterAsset(NONE_FILTER_ID)

    @JvmField
    val CREATOR: Parcelable.Creator<FilterAsset> = object : Parcelable.Creator<FilterAsset> {
      override fun createFromParcel(`in`: Parcel): FilterAsset = FilterAsset(`in`)

      override fun newArray(size: Int): Array<FilterAsset?> = arrayOfNulls(size)
    }
  }
}
