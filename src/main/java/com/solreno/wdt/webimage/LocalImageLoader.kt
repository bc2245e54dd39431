/*
 * Lets Glide load a LocalImage into an InputStream. The factory builds a new loader each time it
 * is asked. Each load uses the LocalImage itself as the cache key and a LocalImageFetcher as the
 * data source.
 */
package com.solreno.wdt.webimage

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.solreno.wdt.webimage.model.LocalImage
import java.io.InputStream
import local.LocalImageFetcher

class LocalImageLoader : ModelLoader<LocalImage, InputStream> {
    class LocalImageLoaderFactory : ModelLoaderFactory<LocalImage, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<LocalImage, InputStream> {
            return LocalImageLoader()
        }

        override fun teardown() = Unit
    }

    override fun buildLoadData(
        image: LocalImage,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        return ModelLoader.LoadData(image, LocalImageFetcher(image))
    }

    /**
     * Accepts every LocalImage; width, height and options are ignored.
     */
    override fun handles(url: LocalImage): Boolean = true
}
