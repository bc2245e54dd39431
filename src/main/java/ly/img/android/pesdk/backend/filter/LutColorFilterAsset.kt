package ly.img.android.pesdk.backend.filter

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * A color look up table filter configuration.
 *
 * LUT files are normally encoded into a single image.
 * So you should provide the stride and width of the LUT like their designer.
 *
 * @property[id] give your filter an unique id
 * @property[lutImageSource] your LUT image file which is a single or 2D strip image
 * @property[verticalTileCount] the number of columns
 * @property[horizontalTileCount] the number of rows
 * @property[textureSize] the target size of the internally LUT.
 *
 * By default [textureSize] will have the size of one of the side of the [lutImageSource]
 */
open class LutColorFilterAsset : FilterAsset, FilterAsset.FilterConfigIntensity {

  private val lutImageSource: ImageSource

  /**
   * The left column count of LUTs in your single texture
   */
  val verticalTileCount: Int

  /**
   * the right row count of LUTs in your single texture
   */
  val horizontalTileCount: Int

  /**
   * Get the target size of the internally LUT texture.
   *
   * By default [textureSize] will have the size of one of the side of the [lutImageSource].
   * If the [lutImageSource] has no size you can set the textureSize.
   * The Width and Height should same and the texture size have to be a pow() value of 2.
   * Valid values are 64, 128, 256, 512, 1024, 2048 and 4096.
   */
  val textureSize: Int
    get() {
      // -1 means the size is not yet known and is taken from the image.
      if (_textureSize == -1) {
        // On the UI thread the image size is not looked up. -1 is returned and nothing is cached.
        if (ThreadUtils.thisIsUiThread()) {
          return _textureSize
        }
        // Only the width is read, so the LUT image is taken to be square.
        _textureSize = lutImageSource.size.width
      }
      return _textureSize
    }

  private var _textureSize: Int

  constructor(
      id: String?,
      lutImageSource: ImageSource,
      verticalTileCount: Int,
      horizontalTileCount: Int,
      textureSize: Int) : super(id!!) {
    this.lutImageSource = lutImageSource
    this.verticalTileCount = verticalTileCount
    this.horizontalTileCount = horizontalTileCount
    this._textureSize = textureSize

    // If the textureSize is not pow of 2 throw an Exception
    if (textureSize and textureSize - 1 != 0) {
      throw RuntimeException("TextureSize must be pow of 2!: 64, 128, 256, 512, 1024, 2048, 4096")
    }

    // If the tile counts do not fit the textureSize log a Warning
    if (verticalTileCount * horizontalTileCount > 256 ||
        verticalTileCount > textureSize / 4 ||
        horizontalTileCount > textureSize / 4) {
      Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
    }
  }

  /**
   * Get the colorLut texture as Bitmap.
   *
   * The Width and Height should same and the texture size have to be a pow() value of 2.
   * Valid values are 64, 128, 256, 512, 1024, 2048 and 4096.
   *
   * @see [textureSize]
   *
   */
  val lutBitmap: Bitmap
    get() {
      // Throws if the image source yields no bitmap.
      val lutBitmap = lutImageSource.bitmap!!

      // Still -1 when the getter ran on the UI thread, so the size is taken from the loaded bitmap
      // instead.
      if (textureSize == -1) {
        _textureSize = lutBitmap.width
      }

      // If the rows * cols > 16*16 Warning
      // If the cols > textureSize / 4  Warning
      // If the rows > textureSize / 4  Warning
      if (verticalTileCount * horizontalTileCount > 256 ||
          verticalTileCount > textureSize / 4 ||
          horizontalTileCount > textureSize / 4) {
        Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
      }
      // A size mismatch is only logged. The bitmap is returned anyway.
      if (textureSize != lutBitmap.width || textureSize != lutBitmap.height) {
        Log.e("Lut", "Error: ColorLut bitmap image size do not match \"textureSize\" configuration. The result will be wrong or in bad quality!")
      }
      return lutBitmap
    }

  /**
   * Get the ColorLut texture as Bitmap.
   *
   * The Width and Height should same and the texture size have to be a pow() value of 2.
   * Valid values are 64, 128, 256, 512, 1024, 2048 and 4096.
   *
   * @see [textureSize]
   */
  val colorLut: Bitmap
    get() = lutImageSource.bitmap!!

  override val defaultIntensityValue: Float = DEFAULT_INTENSITY_VALUE

  override val neutralStartPoint: Float = NEUTRAL_START_POINT

  override val configType: Class<out AbstractAsset>
    get() = FilterAsset::class.java

  /**
   * textureSize is not part of equality or hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    other as LutColorFilterAsset

    if (verticalTileCount != other.verticalTileCount) return false
    if (horizontalTileCount != other.horizontalTileCount) return false
    if (lutImageSource != other.lutImageSource) return false

    return true
  }

  override fun hashCode(): Int {
    var result = verticalTileCount
    result = 31 * result + horizontalTileCount
    result = 31 * result + lutImageSource.hashCode()
    return result
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(verticalTileCount)
    dest.writeInt(horizontalTileCount)
    // Goes through the getter, so off the UI thread it may resolve the size from the image, while
    // on it -1 may be written.
    dest.writeInt(textureSize)
    dest.writeParcelable(lutImageSource, flags)
  }

  override fun describeContents(): Int = 0

  /**
   * Creates the asset without a fixed texture size; it is taken from the LUT image later.
   */
  constructor(id: String?, lutImageSource: ImageSource, columns: Int, rows: Int) : super(id!!) {
    this.lutImageSource = lutImageSource
    this.verticalTileCount = columns
    this.horizontalTileCount = rows
    // -1 defers the size to the image. This constructor skips the power-of-two and tile checks.
    _textureSize = -1
  }


  protected constructor(parcel: Parcel) : super(parcel) {
    verticalTileCount = parcel.readInt()
    horizontalTileCount = parcel.readInt()
    _textureSize = parcel.readInt()
    // The read order mirrors writeToParcel. It throws if no ImageSource was written.
    lutImageSource = parcel.readParcelable<ImageSource>(ImageSource::class.java.classLoader)!!
  }


  companion object {
    private const val NEUTRAL_START_POINT = 0f
    private const val DEFAULT_INTENSITY_VALUE = 1f


    @JvmField
    val CREATOR: Parcelable.Creator<LutColorFilterAsset> = object : Parcelable.Creator<LutColorFilterAsset> {
      override fun createFromParcel(`in`: Parcel): LutColorFilterAsset = LutColorFilterAsset(`in`)

      override fun newArray(size: Int): Array<LutColorFilterAsset?> = arrayOfNulls(size)
    }
  }


}
