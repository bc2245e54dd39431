// Stand-in for the editor SDK's small helpers: callback sets, maths, colour matrices, resources, storage.
package ly.img.android.pesdk.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.e_2
import ly.img.android.pesdk.backend.model.constant.ExportFormat

/**
 * Gathers small helpers: callback sets that skip duplicates (WeakCallSet compares by identity and
 * skips collected members), clamps, and ColorMatrix builders for saturation, contrast about 127.5
 * (which stays 127.5), brightness, exposure as a power of two and opacity. Around them sit a 1×1
 * ARGB bitmap, a loader of classes named in string arrays, a gallery insert through MediaStore and
 * vector helpers. DataSourceArrayList.set empties the list before adding, so null leaves it empty.
 */
open class CallSet<T> : Iterable<T> {
  private val items = CopyOnWriteArrayList<T>()
  fun add(item: T) { if (!items.contains(item)) items.add(item) }
  fun remove(item: T) { items.remove(item) }
  fun clear() = items.clear()
  override fun iterator(): Iterator<T> = items.iterator()
}

/** Holds its members weakly. */
open class WeakCallSet<T> : Iterable<T> {
  private val items = CopyOnWriteArrayList<WeakReference<T>>()
  fun add(item: T) { if (none { it === item }) items.add(WeakReference(item)) }
  fun remove(item: T) { items.removeIf { it.get().let { held -> held == null || held === item } } }
  override fun iterator(): Iterator<T> = items.mapNotNull { it.get() }.iterator()
}

object MathUtils {
  @JvmStatic fun clamp(value: Float, min: Float, max: Float) = value.coerceIn(min, max)
  @JvmStatic fun clamp(value: Double, min: Double, max: Double) = value.coerceIn(min, max)
  @JvmStatic fun clamp(value: Int, min: Int, max: Int) = value.coerceIn(min, max)
}

fun clamp(value: Int, min: Int, max: Int) = value.coerceIn(min, max)

object ColorMatrixUtils {
  @JvmStatic fun generateSaturationMatrix(saturation: Float) = ColorMatrix().apply { setSaturation(saturation) }
  @JvmStatic fun generateContrastMatrix(contrast: Float): ColorMatrix {
    val t = (1f - contrast) * 127.5f
    return ColorMatrix(floatArrayOf(contrast, 0f, 0f, 0f, t, 0f, contrast, 0f, 0f, t, 0f, 0f, contrast, 0f, t, 0f, 0f, 0f, 1f, 0f))
  }
  @JvmStatic fun generateBrightnessMatrix(brightness: Float): ColorMatrix {
    val t = brightness * 255f
    return ColorMatrix(floatArrayOf(1f, 0f, 0f, 0f, t, 0f, 1f, 0f, 0f, t, 0f, 0f, 1f, 0f, t, 0f, 0f, 0f, 1f, 0f))
  }
  @JvmStatic fun generateExposureMatrix(exposure: Float): ColorMatrix {
    val s = Math.pow(2.0, exposure.toDouble()).toFloat()
    return ColorMatrix().apply { setScale(s, s, s, 1f) }
  }
  @JvmStatic fun generateOpacityMatrix(opacity: Float) = ColorMatrix().apply { setScale(1f, 1f, 1f, opacity) }
}

/** No device sensor is read here. */
object OrientationSensor {
  @JvmStatic fun initSensor(context: Context) {}
  @JvmStatic fun getInstance() = this
  fun stop() {}
}

object ResourceUtils {
  /** The classes named in a string array; an entry that starts with @ names another array, loaded in its place. */
  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T> recursiveClassArrayLoad(arrayRes: Int, type: Class<T>): Array<Class<out T>> {
    val res = e_2.c()
    return res.getStringArray(arrayRes).flatMap { name ->
      if (name.startsWith("@")) recursiveClassArrayLoad(res.getIdentifier(name.substring(1), "array", e_2.b().packageName), type).toList()
      else listOf(Class.forName(name).asSubclass(type))
    }.toTypedArray() as Array<Class<out T>>
  }
}

object StorageUtils {
  /** Inserts a new gallery entry and hands its Uri on. */
  @JvmStatic fun generateGalleryUri(activity: Activity, format: ExportFormat, folder: String, name: String, block: (Uri?) -> Unit) {
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, name + format.fileExtension)
      put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
      if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
    }
    val collection = if (format == ExportFormat.VIDEO_MP4) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    block(activity.contentResolver.insert(collection, values))
  }
}

object BitmapFactoryUtils {
  @JvmField val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
  @JvmStatic fun decodeResource(resources: android.content.res.Resources, resId: Int): Bitmap =
    android.graphics.BitmapFactory.decodeResource(resources, resId)
}

object VectorUtils {
  @JvmStatic fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()

  /** The direction in which the first point lies, seen from the second, in degrees. */
  @JvmStatic fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float) = Math.toDegrees(Math.atan2((y1 - y2).toDouble(), (x1 - x2).toDouble())).toFloat()

  /** Takes the rows top..bottom out of the rect, keeping its larger part above or below them. */
  @JvmStatic fun cutVerticalIntersection(rect: android.graphics.Rect, top: Float, bottom: Float) {
    if (bottom <= rect.top || top >= rect.bottom) return
    if (top - rect.top > rect.bottom - bottom) rect.bottom = top.toInt() else rect.top = Math.ceil(bottom.toDouble()).toInt()
  }
}

/** A list that tools show as their items. */
open class DataSourceArrayList<T> : ArrayList<T>() {
  /** Replaces the contents. */
  fun set(items: Collection<T>?) {
    clear()
    items?.let { addAll(it) }
  }
}
