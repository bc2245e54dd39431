package imageloader

import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco
import imageconfig.ImageLoaderConfig

/** Starts the image pipeline (Fresco's) that React Native's images use. */
object ImageLoader {
    @JvmStatic
    fun initialize(context: Context, config: ImageLoaderConfig) {
        Fresco.initialize(context, config.pipelineConfig)
    }
}
