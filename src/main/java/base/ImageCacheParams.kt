package base

import com.facebook.common.internal.Supplier
import com.facebook.imagepipeline.cache.MemoryCacheParams
import java.util.concurrent.TimeUnit

/** The bitmap memory cache of the image pipeline: a quarter of the heap, at most 64 MB. */
class ImageCacheParams : Supplier<MemoryCacheParams> {
    override fun get(): MemoryCacheParams {
        val size = minOf(Runtime.getRuntime().maxMemory() / 4, 64L * 1024 * 1024).toInt()
        return MemoryCacheParams(size, 256, size, Int.MAX_VALUE, Int.MAX_VALUE, TimeUnit.MINUTES.toMillis(5))
    }
}
