package com.solreno.wdt.webimage

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.AppGlideModule
import com.solreno.wdt.webimage.model.LocalImage
import fetch.FetchRequest
import app.image.ConnectionPoolProvider
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

class WebImageGlideModule : AppGlideModule() {

  override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
    // One shared connection pool is used, with connect, read and write timeouts all at 180
    // seconds.
    val builder = OkHttpClient.Builder().apply {
      connectionPool(ConnectionPoolProvider.instance.getConnectionPool())
      readTimeout(180, TimeUnit.SECONDS)
      writeTimeout(180, TimeUnit.SECONDS)
      connectTimeout(180, TimeUnit.SECONDS)
    }

    val clazz = FetchRequest::class.java
    val downloaderService: OkHttpClient = builder.build()
    // FetchRequest models are paired with RemoteImageLoader's factory, which receives the client
    // built above.
    registry.d(clazz, InputStream::class.java, RemoteImageLoader.RemoteImageLoaderFactory(downloaderService))
    registry.d(LocalImage::class.java, InputStream::class.java, LocalImageLoader.LocalImageLoaderFactory())
  }

  override fun applyOptions(context: Context, builder: GlideBuilder) {
    val calculator = l1.j_2.a_2(context).b(1.0f).a()
    builder.d(l1.h_2(calculator.d() / 3))
    // 250L shl 20 is 250 × 1,048,576 = 262,144,000.
    builder.b(l1.f_2(context, 250L shl 20))
    builder.c(6)
  }

  /**
   * Glide modules declared in the manifest are not read.
   */
  override fun isManifestParsingEnabled(): Boolean = false

  companion object
}
