/*
 * Wraps Fresco's ImagePipelineConfig behind a builder. newBuilder starts one from a context, and
 * each setter forwards to Fresco's builder and returns this builder for chaining. build makes the
 * only kind of ImageLoaderConfig there is, since the constructor is private, and its
 * pipelineConfig is handed on whole.
 */
package imageconfig

import android.content.Context
import com.facebook.common.internal.Supplier
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.ImagePipelineConfig

/** The configuration of the image pipeline (Fresco's) that React Native's images use. */
class ImageLoaderConfig private constructor(val pipelineConfig: ImagePipelineConfig) {
    class Builder(context: Context) {
        private val builder = ImagePipelineConfig.newBuilder(context)

        fun setMemoryCacheParams(params: Supplier<MemoryCacheParams>) = apply {
            builder.setBitmapMemoryCacheParamsSupplier(params)
        }

        fun setDownsampleEnabled(enabled: Boolean) = apply { builder.setDownsampleEnabled(enabled) }

        fun build() = ImageLoaderConfig(builder.build())
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
