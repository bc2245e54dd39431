package com.solreno.wdt.photoview

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.robolectric.shadows.ShadowChoreographer
import com.facebook.react.bridge.ReadableMap
import com.solreno.wdt.JavaScript
import com.solreno.wdt.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PhotoViewTest {
    private val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    private val requests = CopyOnWriteArrayList<Pair<String, String?>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/photo") { exchange ->
            requests += exchange.requestURI.query to exchange.requestHeaders.getFirst("Authorization")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.write(png)
            exchange.close()
        }
        start()
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = JavaScript(activity.application)
    private val names get() = js.events.map { it.first }

    @After
    fun stop() = server.stop(0)

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** The photo view that JavaScript renders with a source on the stand-in server and starts. */
    private fun loadedPhoto(): LivePhotoView {
        activity.getSharedPreferences("TOKEN_PERSIST", 0).edit().putString("ACCESS_TOKEN", "token-1").commit()
        val source = mapOf("baseImageUri" to "http://127.0.0.1:${server.address.port}/photo", "fileId" to "p1", "hash" to "",
            "width" to 40, "height" to 30, "mimeTypes" to listOf("image/png"))
        val view = js.view("PhotoView", mapOf("source" to source)) as LivePhotoView
        // Mounted as React Native mounts it; frames run only as the test's clock moves.
        ShadowChoreographer.setPaused(true)
        activity.addContentView(view, ViewGroup.LayoutParams(100, 100))
        js.command("PhotoView", view, "startLoading", 7)
        waitFor { "topLoadEnd" in names }
        return view
    }

    @Test
    fun theViewBuiltFromPropsLoadsThePhotoThenOnZoomItsLargerImageWithTheToken() {
        val view = loadedPhoto()
        assertEquals(listOf("topStart", "topLoadStart", "topLoad", "topLoadEnd"), names)
        assertEquals(7, (js.events[0].second as ReadableMap).getInt("assetId"))

        js.command("PhotoView", view, "zoomTo", 2.0, true)
        waitFor { requests.size == 2 }
        assertEquals(listOf("size=720h", "size=1080h"), requests.map { it.first.substringBefore("&") })
        assertTrue(requests.all { it.second == "Bearer token-1" })
    }

    @Test
    fun tapsLongPressAndZoomSendTheirEventCodes() {
        val photo = loadedPhoto().getChildAt(0)
        fun touch(action: Int, x: Float, y: Float, down: Long = SystemClock.uptimeMillis()) =
            photo.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        fun tap(x: Float, y: Float) {
            touch(MotionEvent.ACTION_DOWN, x, y)
            touch(MotionEvent.ACTION_UP, x, y)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        tap(50f, 50f)    // on the photo, fitted to 100 x 75 in the middle
        tap(50f, 95f)    // beside it
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 50f, 50f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        touch(MotionEvent.ACTION_UP, 50f, 50f, down)
        js.command("PhotoView", photo.parent as View, "zoomTo", 2.0, true)
        waitFor { "topScale" in names }
        println("EVENTS " + js.events)
        assertEquals(listOf("topTap", "topViewTap", "topLongPress", "topScale"), names.drop(4).distinct())
    }
}
