// Stand-in for the editor SDK's brush history cache: the painted image kept after a stroke, so a redraw can start there.
package ly.img.android.pesdk.backend.brush

import android.graphics.Bitmap
import java.util.Collections
import java.util.WeakHashMap
import ly.img.android.pesdk.backend.brush.models.PaintChunk

object BrushHistoryCache {
  private val caches = Collections.synchronizedMap(WeakHashMap<PaintChunk, Bitmap>())

  @JvmStatic fun getCache(chunk: PaintChunk): Bitmap? = caches[chunk]

  @JvmStatic fun hasCache(chunk: PaintChunk) = caches.containsKey(chunk)

  @JvmStatic fun saveCacheAsync(chunk: PaintChunk, bitmap: Bitmap) { caches[chunk] = bitmap }
}
