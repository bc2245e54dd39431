// Stand-in for the editor SDK's image source: decodes a drawable resource or a Uri with BitmapFactory.
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.InputStream
import ly.img.android.e_2
import ly.img.android.pesdk.backend.model.ImageSize

enum class ImageFileFormat { PNG, GIF, JPEG, UNSUPPORTED }

class ImageSource private constructor(private val resourceId: Int, private val uri: Uri?) : Parcelable {

  private fun open(): InputStream? = try {
    if (uri != null) e_2.b().contentResolver.openInputStream(uri) else e_2.c().openRawResource(resourceId)
  } catch (e: Exception) {
    null
  }

  /** Read from the file's first bytes. */
  val imageFormat: ImageFileFormat by lazy {
    val head = open()?.use { s -> ByteArray(3).also { s.read(it) } }
    when {
      head == null -> ImageFileFormat.UNSUPPORTED
      head[0] == 0x89.toByte() && head[1] == 'P'.code.toByte() -> ImageFileFormat.PNG
      head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> ImageFileFormat.JPEG
      head[0] == 'G'.code.toByte() && head[1] == 'I'.code.toByte() -> ImageFileFormat.GIF
      else -> ImageFileFormat.UNSUPPORTED
    }
  }

  val size: ImageSize
    get() {
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      (open() ?: return ImageSize.ZERO).use { BitmapFactory.decodeStream(it, null, options) }
      return ImageSize(options.outWidth, options.outHeight)
    }

  val bitmap: Bitmap? get() = open()?.use { BitmapFactory.decodeStream(it) }

  /** Decoded at the smallest power-of-two step that still covers width x height. */
  fun getBitmap(width: Int, height: Int, fitInside: Boolean): Bitmap? {
    val full = size
    var sample = 1
    while (full.realWidth / (sample * 2) >= width && full.realHeight / (sample * 2) >= height) sample *= 2
    return open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(resourceId)
    dest.writeParcelable(uri, flags)
  }

  override fun describeContents() = 0

  override fun equals(other: Any?) = other is ImageSource && other.resourceId == resourceId && other.uri == uri

  override fun hashCode() = resourceId * 31 + (uri?.hashCode() ?: 0)

  companion object {
    @JvmStatic fun create(resourceId: Int) = ImageSource(resourceId, null)

    @JvmStatic fun create(uri: Uri?) = ImageSource(0, uri)

    @Suppress("DEPRECATION")
    @JvmField val CREATOR = object : Parcelable.Creator<ImageSource> {
      override fun createFromParcel(source: Parcel) = ImageSource(source.readInt(), source.readParcelable(Uri::class.java.classLoader))
      override fun newArray(size: Int) = arrayOfNulls<ImageSource>(size)
    }
  }
}
