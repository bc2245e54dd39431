/*
 * Tests LivePhotoView through the JavaScript helper, using a local server that serves a 40 x 30
 * PNG. For each request the server records the first query parameter and the Authorization header.
 * The Choreographer is paused, so frames run only as the test moves the main looper's clock with
 * frames or with idleUntil at 16 ms steps. The first test checks the load events and assetId, then
 * taps on and beside the photo, long-presses it and zooms it. It expects tap events and a second
 * request for a larger image. The second test counts layout passes after each load and checks that
 * a live photo's video child goes away when a plain photo replaces it.
 */
package com.solreno.wdt.photoview

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solreno.wdt.JavaScript
import com.solreno.wdt.MainActivity
import com.solreno.wdt.idleUntil
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PhotoViewTest {
    /**
     * Moves the main looper clock by duration and runs the tasks and frame callbacks that fall
     * due.
     */
    private fun frames(duration: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration))

    /** A server for /photo that answers with a small PNG and notes each request's size and authorization. */
    private fun photoServer(requests: MutableList<Pair<String, String?>>): HttpServer {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/photo") { exchange ->
            requests += exchange.requestURI.query.substringBefore("&") to exchange.requestHeaders.getFirst("Authorization")
            // The length is given up front so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.write(png)
            exchange.close()
        }
        return server.apply { start() }
    }

    @Test
    fun theViewBuiltFromPropsLoadsThePhotoSendsItsEventCodesAndOnZoomLoadsItsLargerImage() {
        // The server thread appends while the test thread reads, so this list is safe to read
        // during writes.
        val requests = CopyOnWriteArrayList<Pair<String, String?>>()
        val server = photoServer(requests)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // commit writes synchronously, so the token is stored before the view loads and builds
            // its Bearer header.
            activity.getSharedPreferences("TOKEN_PERSIST", 0).edit().putString("ACCESS_TOKEN", "token-1").commit()
            val js = JavaScript(activity.application)
            // A lambda, so each call rereads the events sent so far.
            val names = { js.events.map { it.first } }
            val source = mapOf("baseImageUri" to "http://127.0.0.1:${server.address.port}/photo", "fileId" to "p1",
                "hash" to "", "width" to 40, "height" to 30, "mimeTypes" to listOf("image/png"))
            val view = js.view("PhotoView", mapOf("source" to source)) as LivePhotoView
            // Mounted as React Native mounts it, 100 x 100; frames run only as the test's clock moves.
            ShadowChoreographer.setPaused(true)
            activity.addContentView(view, ViewGroup.LayoutParams(100, 100))
            // assetId 7 comes back in the first event's payload.
            js.command("PhotoView", view, "startLoading", 7)
            idleUntil(step = 16) { "topLoadEnd" in names() }
            assertEquals(listOf("topStart", "topLoadStart", "topLoad", "topLoadEnd"), names())
            assertEquals(7, (js.events[0].second as ReadableMap).getInt("assetId"))

            val photo = view.getChildAt(0)
            val down = SystemClock.uptimeMillis()
            // All touches share one down time and use x = 50, the middle of the view.
            fun touch(action: Int, y: Float) = photo.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 50f, y, 0))
            // The 40 x 30 photo fitted to the 100-wide view becomes 100 x 75 and spans y 12.5 to
            // 87.5. y = 50 therefore lands on the photo, and y = 95 lands below it.
            for (y in listOf(50f, 95f)) { // on the photo, fitted to 100 x 75 in the middle, then beside it
                touch(MotionEvent.ACTION_DOWN, y)
                touch(MotionEvent.ACTION_UP, y)
                frames(400)
            }
            touch(MotionEvent.ACTION_DOWN, 50f)
            // The touch is held for 1000 ms, longer than Android's default long-press timeout of
            // 500 ms.
            frames(1000)
            touch(MotionEvent.ACTION_UP, 50f)
            js.command("PhotoView", view, "zoomTo", 2.0, true)
            // Waits for the second image request, which the zoom triggers.
            idleUntil(step = 16) { requests.size == 2 }
            // drop(4) skips the four load events, and distinct lets repeated events, such as
            // several topScale events during an animated zoom, count once.
            assertEquals(listOf("topTap", "topViewTap", "topLongPress", "topScale"), names().drop(4).distinct())
            // The load asks for size=720h and the zoom to 2.0 asks for size=1080h. Both carry the
            // stored token.
            assertEquals(listOf("size=720h" to "Bearer token-1", "size=1080h" to "Bearer token-1"), requests)
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            server.stop(0)
        }
    }

    @Test
    fun loadingAgainKeepsOneLayoutPassAFrameAndAPhotoAfterALivePhotoDropsItsVideo() {
        val server = photoServer(CopyOnWriteArrayList())
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.getSharedPreferences("TOKEN_PERSIST", 0).edit().putString("ACCESS_TOKEN", "token-1").commit()
            val js = JavaScript(activity.application)
            val photo = mapOf("baseImageUri" to "http://127.0.0.1:${server.address.port}/photo", "fileId" to "p1",
                "hash" to "", "width" to 40, "height" to 30, "mimeTypes" to listOf("image/png"))
            // A live photo that is not the active page: its video view is made, but loads nothing.
            val view = js.view("PhotoView", mapOf("source" to photo + ("mimeTypes" to listOf("image/heic", "video/mp4")))) as LivePhotoView
            ShadowChoreographer.setPaused(true)
            activity.addContentView(view, ViewGroup.LayoutParams(100, 100))
            // Counts global layout passes; passesAfterLoading resets it before each measured
            // window.
            var passes = 0
            view.viewTreeObserver.addOnGlobalLayoutListener { passes++ }
            // assetId also gives the number of topLoadEnd events expected, so the helper must be
            // called with 1 and then 2, in that order.
            fun passesAfterLoading(assetId: Int): Int {
                js.command("PhotoView", view, "startLoading", assetId)
                idleUntil(step = 16) { js.events.count { it.first == "topLoadEnd" } == assetId }
                // Waits 100 ms for the load to settle, then counts passes over 30 frames of 16 ms,
                // which is 480 ms.
                frames(100)
                passes = 0
                repeat(30) { frames(16) }
                return passes
            }
            val once = passesAfterLoading(1)
            // Two children: the photo and the video view.
            assertEquals(2, view.childCount)

            // Replaces the source with the plain photo, whose only MIME type is image/png.
            view.setSource(Arguments.makeNativeMap(photo))
            // A second load must cost no more layout passes than the first did.
            assertEquals(once, passesAfterLoading(2))
            // Only the photo view is left once the video view is dropped.
            assertEquals(1, view.childCount)
        } finally {
            server.stop(0)
        }
    }
}
