/*
 * Launches RNLormeTecActivity with share intents and reads what JavaScript receives from
 * RNLormeTec.data. It checks paths whose files have the shared sizes, the ID and file name of a
 * MediaStore photo, and an empty list when nothing is shared, followed by finishing on close.
 * js.call returns a pending result that offers settled and result().
 */
package com.solreno.wdt.lormetec

import android.content.Intent
import android.net.Uri
import app.upload.MediaStoreForTests
import com.facebook.react.bridge.ReadableArray
import com.solreno.wdt.JavaScript
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest {
  /**
   * JUnit creates a new test instance per test, so each test gets fresh values here.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val js = JavaScript(app)

  @Test
  fun sharedFilesComeWithTheirSizes() {
    // Two zero-filled files of 3 and 5 bytes whose sizes are checked later, in order.
    val files = listOf(3, 5).map { size -> File(app.cacheDir, "shared$size.jpg").apply { writeBytes(ByteArray(size)) } }
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map(Uri::fromFile)))
    // The manifest must route this share to RNLormeTecActivity.
    assertEquals(RNLormeTecActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

    // The activity is only created here; start and resume come after data() is asked for.
    val share = Robolectric.buildActivity(RNLormeTecActivity::class.java, intent).create()
    // Asked for before the share screen is resumed, data() waits for it without blocking.
    val data = js.call("RNLormeTec", "data")
    assertFalse(data.settled)
    share.start().resume()

    val entries = data.result() as ReadableArray
    // Each entry's path is a URI string; parsing it and measuring the file gives 3 and then 5
    // bytes.
    val sizes = (0 until entries.size()).map { File(Uri.parse(entries.getMap(it)!!.getString("path")).path!!).length() }
    assertEquals(listOf(3L, 5L), sizes)
  }

  @Test
  fun aSharedCameraPhotoKeepsItsFileName() {
    // Adds a 4-byte photo under DCIM/Camera and gets back its row ID, which forms the content URI
    // below.
    val id = MediaStoreForTests.install().add("DCIM/Camera", "IMG_1.jpg", ByteArray(4))
    val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/$id"))
    Robolectric.buildActivity(RNLormeTecActivity::class.java, intent).setup()

    val entry = (js.call("RNLormeTec", "data").result() as ReadableArray).getMap(0)!!
    // The entry's ID is the row ID as a string, and its file name is the one stored in the media
    // store.
    assertEquals(listOf("$id", "IMG_1.jpg"), listOf(entry.getString("id"), entry.getString("fileName")))
  }

  @Test
  fun anIntentWithoutFilesGivesNoneAndCloseFinishes() {
    // The intent has no EXTRA_STREAM, so no files are shared.
    val share = Robolectric.buildActivity(RNLormeTecActivity::class.java, Intent(Intent.ACTION_SEND)).setup()

    assertEquals(0, (js.call("RNLormeTec", "data").result() as ReadableArray).size())
    js.call("RNLormeTec", "close")
    // close finishes the share screen.
    assertTrue(share.get().isFinishing)
  }
}
