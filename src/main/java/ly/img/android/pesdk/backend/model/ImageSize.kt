/*
 * Describes an image's pixel size together with its rotation and Bitmap.Config, keeping both the
 * unrotated size and the size as shown after rotation. The public constructors set the unrotated
 * size and derive the shown width and height from the rotation. The Parcel constructor instead
 * reads all values back exactly as they were written. Equality and hashing depend only on the
 * shown size and the config. Instances cross component boundaries as Parcelables through CREATOR.
 */
package ly.img.android.pesdk.backend.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * Image size with rotation and bitmap config
 */
@Suppress
class ImageSize : Parcelable {

    /**
     * Constructs an image size
     *
     * @param realWidth unrotated width
     * @param realHeight unrotated height
     */
    @JvmOverloads
    constructor(realWidth: Int, realHeight: Int, config: Bitmap.Config = Bitmap.Config.ARGB_8888, rotation: Int = 0) {
        this.realWidth = realWidth
        this.realHeight = realHeight
        this.rotation = rotation
        // A quarter turn swaps the axes: 1920x1080 at rotation 90 or 270 (270 % 180 = 90) gives
        // width 1080 and height 1920, while 0 or 180 keeps them as given.
        if (rotation % 180 == 90) {
            width = realHeight
            height = realWidth
        } else {
            width = realWidth
            height = realHeight
        }
        this.config = config
    }

    @JvmOverloads
    constructor(size: IntArray, config: Bitmap.Config = Bitmap.Config.ARGB_8888, rotation: Int = 0) : this(size[0], size[1], config, rotation)

    /**
     * real width
     */
    @JvmField
    val realWidth: Int
    /**
     * real height
     */
    @JvmField
    var realHeight: Int
    /**
     * current width by means of rotation
     */
    @JvmField
    val width: Int
    /**
     * current height by means of rotation
     */
    @JvmField
    val height: Int
    val rotation: Int

    @JvmField
    val config: Bitmap.Config
    /**
     * Shown width over shown height, so the rotated example above gives 1080/1920 = 0.5625; an
     * empty size yields 1 instead of dividing by zero.
     */
    val aspect: Float
        get() = if (isZero) 1F else width / height.toFloat()

    val isZero: Boolean
        get() = width <= 0 || height <= 0

    /*
     * Overrides
     */

    override fun toString(): String {
        return "ImageSize(width=$width, height=$height, realWidth=$realWidth, realHeight=$realHeight, rotation=$rotation, config=$config)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only shown size and config are compared, so 100x200 at rotation 90 equals 200x100 at
        // rotation 0.
        if (other == null || ImageSize::class.java != other.javaClass) return false
        val imageSize = other as ImageSize
        if (width != imageSize.width) return false
        return if (height != imageSize.height) false else config == imageSize.config
    }

    /**
     * Built from the same fields as equals, so equal sizes hash alike.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + config.hashCode()
        return result
    }


    constructor(size: IntArray, rotation: Int) : this(size, Bitmap.Config.ARGB_8888, rotation)
    constructor(realWidth: Int, realHeight: Int, rotation: Int) : this(realWidth, realHeight, Bitmap.Config.ARGB_8888, rotation)


    /*
     * Parcelable
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeInt(this.realWidth)
        dest.writeInt(this.realHeight)
        dest.writeInt(this.width)
        dest.writeInt(this.height)
        dest.writeInt(this.rotation)
        dest.writeSerializable(this.config)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        /**
         * All-zero size built through the rotation constructor, so isZero is true and aspect is 1.
         */
        @JvmField
        val ZERO = ImageSize(0, 0, 0)

        @JvmField
        val CREATOR: Parcelable.Creator<ImageSize> = object : Parcelable.Creator<ImageSize> {
            override fun createFromParcel(source: Parcel): ImageSize {
                return ImageSize(source)
            }

            override fun newArray(size: Int): Array<ImageSize?> {
                return arrayOfNulls<ImageSize?>(size)
            }
        }
    }

    protected constructor(`in`: Parcel) {
        this.realWidth = `in`.readInt()
        this.realHeight = `in`.readInt()
        this.width = `in`.readInt()
        this.height = `in`.readInt()
        this.rotation = `in`.readInt()
        this.config = `in`.readSerializable() as Bitmap.Config
    }
}
