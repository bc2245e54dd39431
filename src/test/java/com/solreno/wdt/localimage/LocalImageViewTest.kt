/*
 * Renders two LocalImageView views through the JavaScript helper. One points at a 300 x 200 PNG
 * written to filesDir and the other at a file that was never written. The test waits until the
 * first view shows a bitmap and the second has sent onLocalImageError, then checks the thumbnail
 * size and the error's status code.
 */
package com.solreno.wdt.localimage

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.facebook.react.bridge.ReadableMap
import com.solreno.wdt.JavaScript
import com.solreno.wdt.MainActivity
import com.solreno.wdt.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalImageViewTest {
    @Test
    fun aStoredFileShowsItsThumbnailAndAMissingOneSendsTheError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val js = JavaScript(activity.application)
        val file = File(activity.filesDir, "photo.png")
        // The quality argument of 100 does not affect PNG, which is lossless.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Builds the props map in the shape JavaScript passes, asking for a 100 x 100 image.
        fun source(file: File) = mapOf("source" to mapOf("uri" to file.path, "width" to 100, "height" to 100))

        val shown = js.view("LocalImageView", source(file)) as ImageView
        js.view("LocalImageView", source(File(activity.filesDir, "gone.png")))
        val errors = { js.events.filter { it.first == "onLocalImageError" } }
        // This uses the default 500 steps with step 0, so it runs only tasks that are due and
        // sleeps 20 ms between checks. The result is ignored, so if the wait runs out, the
        // assertions below report the failure.
        idleUntil { shown.drawable != null && errors().isNotEmpty() }
        // 100 dp at density 1, halved, cropped to the centre.
        val bitmap = (shown.drawable as BitmapDrawable).bitmap
        assertEquals(50 to 50, bitmap.width to bitmap.height)
        // single() fails unless exactly one error event was sent.
        val error = (errors().single().second as ReadableMap).getMap("error")!!
        // A missing local file carries status code 0, since no HTTP request was made.
        assertEquals(0, error.getInt("statusCode"))
    }
}
