/*
 * Serves a small PNG from a local HTTP server and loads it into WebImageView views, each created
 * by name from a map of props. It then checks each request's headers: the stored access token as a
 * Bearer Authorization header, a correlation id starting with ma_, and If-None-Match only once
 * Glide's caches are cleared. A 404 for another file must reach JavaScript as a single
 * onWebImageError event carrying the status code.
 */
package com.solreno.wdt.webimage

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.facebook.react.bridge.ReadableMap
import com.solreno.wdt.JavaScript
import com.solreno.wdt.MainActivity
import com.solreno.wdt.idleUntil
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebImageTest {
    @Test
    fun aThumbnailComesWithTokenCorrelationIdAndEtagAndAnHttpErrorReachesJavaScript() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The server handles exchanges on its own thread while the test thread reads this list, so
        // the list must allow concurrent reads and writes.
        val requests = CopyOnWriteArrayList<Headers>()
        // Port 0 lets the system pick a free port, which is read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/thumb") { exchange ->
            requests += exchange.requestHeaders
            // Every response carries the ETag, the 404 included.
            exchange.responseHeaders.add("ETag", "\"v1\"")
            when {
                exchange.requestURI.query == "gone" -> exchange.sendResponseHeaders(404, -1)
                // A matching ETag gets 304 with no body (-1). Any other request without the gone
                // query gets 200 and the PNG, its length sent up front.
                exchange.requestHeaders.getFirst("If-None-Match") == "\"v1\"" -> exchange.sendResponseHeaders(304, -1)
                else -> {
                    exchange.sendResponseHeaders(200, png.size.toLong())
                    exchange.responseBody.write(png)
                }
            }
            exchange.close()
        }
        server.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // commit writes the token synchronously, so it is stored before the first view asks
            // for its image.
            activity.getSharedPreferences("TOKEN_PERSIST", 0).edit().putString("ACCESS_TOKEN", "token-1").commit()
            val js = JavaScript(activity.application)
            val url = "http://127.0.0.1:${server.address.port}/thumb"
            fun show(query: String, fileId: String = "f1") = js.view("WebImageView", mapOf("source" to mapOf("uri" to "$url?$query", "fileId" to fileId, "size" to "720h"))).apply {
                layoutParams = ViewGroup.LayoutParams(8, 8) // the size React Native lays it out at
            } as ImageView

            val first = show("size=720h")
            idleUntil { first.drawable != null }
            assertNotNull(first.drawable)
            // single also asserts that exactly one request has reached the server so far.
            val sent = requests.single()
            assertEquals("Bearer token-1", sent.getFirst("Authorization"))
            assertTrue(sent.getFirst("X-Correlation-ID"), sent.getFirst("X-Correlation-ID").startsWith("ma_"))
            assertNull(sent.getFirst("If-None-Match"))

            // Gone from Glide's caches, the image is asked for with its ETag; the 304 brings it whole.
            Glide.with(first).clear(first)
            Glide.get(activity).clearMemory()
            // Glide's disk cache has to be cleared off the main thread; join waits for that before
            // the next view loads.
            Thread { Glide.get(activity).clearDiskCache() }.apply { start() }.join()
            val again = show("size=720h")
            idleUntil { again.drawable != null }
            assertNotNull(again.drawable)
            // The second request carried the ETag and got 304. The third carried none, so the
            // server answered it with 200 and the PNG.
            assertEquals(listOf("\"v1\"", null), requests.drop(1).map { it.getFirst("If-None-Match") })

            // A new fileId with the gone query makes the server answer 404.
            show("gone", "f2")
            idleUntil { js.events.isNotEmpty() }
            val (name, data) = js.events.single()
            assertEquals("onWebImageError", name)
            assertEquals(404, (data as ReadableMap).getMap("error")!!.getInt("statusCode"))
        } finally {
            server.stop(0)
        }
    }
}
