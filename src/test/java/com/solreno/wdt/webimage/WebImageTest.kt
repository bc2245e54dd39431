package com.solreno.wdt.webimage

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import request.FetchRequest
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebImageTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Loads [request] through WebImages and gives the drawable, or the failure. */
    private fun load(request: FetchRequest): Any {
        var outcome: Any? = null
        WebImages.withContext(context).loadModel(request).override(8, 8).skipMemoryCache(true).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                outcome = e
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                outcome = resource
                return false
            }
        }).submit()
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            outcome?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no result")
    }

    @Test
    fun aThumbnailComesWithTokenCorrelationIdAndEtagAndA304ReachesTheListener() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val requests = CopyOnWriteArrayList<Headers>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/thumb") { exchange ->
            requests += exchange.requestHeaders
            exchange.responseHeaders.add("ETag", "\"v1\"")
            if (exchange.requestHeaders.getFirst("If-None-Match") == "\"v1\"") {
                exchange.sendResponseHeaders(304, -1)
            } else {
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.write(png)
            }
            exchange.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/thumb?size=720h"
            val first = FetchRequest(context, "f1", url, "720h", 8, 8).apply { setAccessToken("token-1") }
            assertTrue(load(first) is Drawable)
            val sent = requests.single()
            assertEquals("Bearer token-1", sent.getFirst("Authorization"))
            assertTrue(sent.getFirst("X-Correlation-ID"), sent.getFirst("X-Correlation-ID").startsWith("ma_"))
            assertNull(sent.getFirst("If-None-Match"))
            assertEquals("\"v1\"", ImageEtagCache.getCachedValue(first.cacheKey))

            // With the image gone from Glide's disk cache, the stored ETag is sent back.
            Thread { Glide.get(context).clearDiskCache() }.apply { start() }.join()
            val failure = load(FetchRequest(context, "f1", url, "720h", 8, 8)) as GlideException
            assertEquals("\"v1\"", requests.last().getFirst("If-None-Match"))
            assertNull(requests.last().getFirst("Authorization"))
            val http = failure.rootCauses.filterIsInstance<HttpException>().firstOrNull()
            assertNotNull(failure.rootCauses.toString(), http)
            assertEquals(304, http!!.statusCode)
        } finally {
            server.stop(0)
        }
    }
}
