/*
 * Describes a filter by two colors, light and dark, and reports an intensity default of 0.5 and a
 * neutral start point of 0.5. Both colors take part in equality and hashing, and they go through a
 * Parcel after the base asset's fields.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * Filter that maps an image onto a gradient between two colors.
 *
 */
open class DuotoneFilterAsset : FilterAsset, FilterAsset.FilterConfigIntensity {
  /**
   * This is 0.5, where the FilterAsset base returns 0.
   */
  override val neutralStartPoint: Float
    get() = NEUTRAL_START_POINT

  /**
   * The light color in a gradient
   */
  var lightColor: Int = 0

  /**
   * The dark color in a gradient
   */
  var darkColor: Int = 0

  constructor(id: String, lightColor: Int, darkColor: Int) : super(id) {
    this.lightColor = lightColor
    this.darkColor = darkColor
  }

  override val configType: Class<out AbstractAsset>
    get() = FilterAsset::class.java


  override val defaultIntensityValue: Float
    get() = DEFAULT_INTENSITY_VALUE

  /**
   * Only the two colors are compared, not the id, so two instances of the same class with
   * different ids but equal colors are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    other as DuotoneFilterAsset

    if (lightColor != other.lightColor) return false
    if (darkColor != other.darkColor) return false

    return true
  }

  /**
   * Combines the colors as 31 * light + dark; for example, light 1 and dark 2 give 33. Large color
   * ints wrap on overflow.
   */
  override fun hashCode(): Int {
    var result = lightColor
    result = 31 * result + darkColor
    return result
  }

  /**
   * The write order (base fields, lightColor, darkColor) must match the read order in the Parcel
   * constructor.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(lightColor)
    dest.writeInt(darkColor)
  }

  override fun describeContents(): Int = 0

  protected constructor(parcel: Parcel) : super(parcel) {
    lightColor = parcel.readInt()
    darkColor = parcel.readInt()
  }

  companion object {
    private const val NEUTRAL_START_POINT = 0.5f
    private const val DEFAULT_INTENSITY_VALUE = 0.5f


    @JvmField
    val CREATOR: Parcelable.Creator<DuotoneFilterAsset> = object : Parcelable.Creator<DuotoneFilterAsset> {
      override fun createFromParcel(`in`: Parcel): DuotoneFilterAsset =
          DuotoneFilterAsset(`in`)

      override fun newArray(size: Int): Array<DuotoneFilterAsset?> = arrayOfNulls(size)
    }
  }

}
