/*
 * Turns a FetchRequest into a Glide load over OkHttp. buildLoadData builds a GlideUrl carrying
 * request headers and passes it, with the shared Call.Factory and the request's cacheKey, to
 * OkHttpStreamFetcher. The FetchRequest itself serves as the Glide cache key.
 */
package com.solreno.wdt.webimage

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.selrovik.keystone.android.upload.model.CorIdType
import java.io.InputStream
import app.image.OkHttpStreamFetcher
import okhttp3.Call
import request.FetchRequest
import app.thumbnail.UploadUtil

class RemoteImageLoader(private val client: Call.Factory) : ModelLoader<FetchRequest, InputStream> {
    class RemoteImageLoaderFactory(private val client: Call.Factory) : ModelLoaderFactory<FetchRequest, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<FetchRequest, InputStream> {
            return RemoteImageLoader(client)
        }

        override fun teardown() {}
    }

    private fun buildGlideUrl(model: FetchRequest): GlideUrl {
        val builder = LazyHeaders.Builder().addHeader("Accept", "*/*")
        // The request's context must be non-null, or the !! throws before any header is built.
        val corId = UploadUtil.generateCorId(model.context!!, type = CorIdType.CONTENT)
        builder.addHeader("X-Correlation-ID", corId)
        val eTag = ImageEtagCache.getCachedValue(model.cacheKey)
        // A cached ETag is sent as If-None-Match so the server may answer not-modified;
        // forceRefresh omits it, which asks for a full response.
        if (!eTag.isNullOrEmpty() && !model.forceRefresh) {
            builder.addHeader("If-None-Match", eTag)
        }
        val token = model.accessToken
        // The Bearer header is added only for a non-empty token, so anonymous requests carry no
        // Authorization.
        if (!token.isNullOrEmpty()) {
            builder.addHeader("Authorization", "Bearer $token")
        }
        return GlideUrl(model.url, builder.build())
    }

    override fun buildLoadData(
        image: FetchRequest,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        val url = buildGlideUrl(image)
        return ModelLoader.LoadData(image, OkHttpStreamFetcher(client, url, image.cacheKey))
    }

    override fun handles(url: FetchRequest) = true
}
