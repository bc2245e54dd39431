/*
 * Configures Glide for the app. `registerComponents` adds loaders that turn `FetchRequest` and
 * `LocalImage` models into input streams; the remote loader uses one OkHttp client built on the
 * connection pool from `ConnectionPoolProvider`. `applyOptions` sizes the memory and disk caches
 * and limits logging to errors. Manifest parsing is turned off, so Glide modules declared in
 * manifests are not loaded.
 */
package com.solreno.wdt.webimage

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.AppGlideModule
import com.solreno.wdt.webimage.model.LocalImage
import request.FetchRequest
import app.image.ConnectionPoolProvider
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

class WebImageGlideModule : AppGlideModule() {

  override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
    // The connect, read and write timeouts are each 180 seconds.
    val builder = OkHttpClient.Builder().apply {
      connectionPool(ConnectionPoolProvider.getConnectionPool())
      readTimeout(180, TimeUnit.SECONDS)
      writeTimeout(180, TimeUnit.SECONDS)
      connectTimeout(180, TimeUnit.SECONDS)
    }

    val clazz = FetchRequest::class.java
    val downloaderService: OkHttpClient = builder.build()
    // `append` adds these loaders after any already registered for the same model and data types
    // instead of replacing them.
    registry.append(clazz, InputStream::class.java, RemoteImageLoader.RemoteImageLoaderFactory(downloaderService))
    registry.append(LocalImage::class.java, InputStream::class.java, LocalImageLoader.LocalImageLoaderFactory())
  }

  override fun applyOptions(context: Context, builder: GlideBuilder) {
    val calculator = MemorySizeCalculator.Builder(context).setMemoryCacheScreens(1.0f).build()
    // The memory cache gets one third of the size the calculator gives for one screen's worth of
    // memory.
    builder.setMemoryCache(LruResourceCache((calculator.memoryCacheSize / 3).toLong()))
    // `250L shl 20` is 250 MiB, kept in the app's internal cache directory.
    builder.setDiskCache(InternalCacheDiskCacheFactory(context, 250L shl 20))
    builder.setLogLevel(Log.ERROR)
  }

  override fun isManifestParsingEnabled(): Boolean = false

  companion object
}
