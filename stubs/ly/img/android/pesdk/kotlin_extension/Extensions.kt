// Stand-in for the editor SDK's Kotlin helpers: intent extras, parcel values, min/max shorthands.
package ly.img.android.pesdk.kotlin_extension

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import kotlin.reflect.KClass

object IntentHelper {
  @Suppress("DEPRECATION")
  fun read(intent: Intent, id: String, type: KClass<*>): Any? =
    intent.extras?.let { it.classLoader = type.java.classLoader; it.get(id) }

  fun write(intent: Intent, id: String, type: KClass<*>, value: Any?) {
    when (value) {
      null -> intent.removeExtra(id)
      is Parcelable -> intent.putExtra(id, value)
      is Serializable -> intent.putExtra(id, value)
      else -> throw IllegalArgumentException("Can not put a ${type.java.name} into an intent")
    }
  }
}

interface KParcelable : Parcelable {
  override fun describeContents() = 0
}

fun Parcel.writeSomething(value: Any?, type: Class<*>?) = writeValue(value)

@Suppress("DEPRECATION")
fun Parcel.readSomething(type: Class<*>?): Any? = readValue(type?.classLoader ?: KParcelable::class.java.classLoader)

/** The smaller of the two. */
@JvmName("butMaxOf")
fun butMax(value: Double, max: Double) = value.coerceAtMost(max)

/** The larger of the two. */
@JvmName("butMinOf")
fun butMin(value: Int, min: Int) = value.coerceAtLeast(min)

infix fun Int.butMin(min: Int) = coerceAtLeast(min)
infix fun Long.butMin(min: Long) = coerceAtLeast(min)
infix fun Float.butMin(min: Float) = coerceAtLeast(min)
infix fun Double.butMin(min: Double) = coerceAtLeast(min)
infix fun Int.butMax(max: Int) = coerceAtMost(max)
infix fun Double.butMax(max: Double) = coerceAtMost(max)

/** The asset of that type and id; throws if the config has none. */
fun <T : ly.img.android.pesdk.backend.model.config.AbstractAsset> ly.img.android.pesdk.backend.model.state.AssetConfig.requireAssetById(type: KClass<T>, id: String): T =
  requireAssetById(type.java, id)

@JvmName("butMaxOf") fun butMax(value: Int, max: Int) = value.coerceAtMost(max)
@JvmName("butMaxOf") fun butMax(value: Float, max: Float) = value.coerceAtMost(max)

/** How an image fills a frame: centred at its own aspect inside it (CENTER), or fitted into it (FIT). */
enum class ImageDrawMode { CENTER, FIT }

/** Draws the image into the frame. */
fun android.graphics.Canvas.drawImage(image: ly.img.android.pesdk.backend.decoder.ImageSource, frame: ly.img.android.pesdk.backend.model.chunk.MultiRect, paint: android.graphics.Paint, mode: ImageDrawMode) {
  val bitmap = image.bitmap ?: return
  val scale = minOf(frame.width() / bitmap.width, frame.height() / bitmap.height)
  val target = if (mode == ImageDrawMode.FIT) android.graphics.RectF(frame) else android.graphics.RectF(0f, 0f, bitmap.width * scale, bitmap.height * scale).apply { offset(frame.centerX() - width() / 2, frame.centerY() - height() / 2) }
  drawBitmap(bitmap, null, target, paint)
}

/** Tints everything drawn with this paint in the colour. */
fun android.graphics.Paint.setTintColorFilter(color: Int) {
  colorFilter = android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
}
