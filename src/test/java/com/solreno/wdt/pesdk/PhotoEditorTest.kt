/*
 * Runs the photo editor the way JavaScript opens it. present writes an 80 x 60 blue JPEG and calls
 * PESDK.present. It then builds the activity that MainActivity started for a result and redirects
 * the editor's output URI to a plain file. finish waits for the editor to finish and hands its
 * result back to MainActivity, which is expected to send PhotoEditorDidSave or
 * PhotoEditorDidCancel to JavaScript. Native graphics mode gives decoded images real pixels, which
 * the colour check relies on.
 */
package com.solreno.wdt.pesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.facebook.react.bridge.ReadableMap
import com.solreno.wdt.JavaScript
import com.solreno.wdt.MainActivity
import com.solreno.wdt.idleUntil
import java.io.File
import java.io.FileOutputStream
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The photo editor, as the app's JavaScript opens it with PESDK.present. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JavaScript(app)
  /**
   * JUnit makes a new instance per test, so each test has its own MainActivity to start the editor
   * from.
   */
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val exported = File(app.filesDir, "edited.jpg")

  /** PESDK.present with a small photo; gives the editor screen it opens. */
  private fun present(): PhotoEditorActivity {
    val photo = File(app.filesDir, "photo.jpg").apply {
      outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }
    // The read permission is granted before present is called.
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    js.call("PESDK", "present", photo.path, "edited", ".jpg")
    // This takes the next activity that MainActivity started for a result, which should be the
    // editor just requested.
    val started = shadowOf(main).nextStartedActivityForResult
    val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, started.intent).setup().get()
    // The gallery row has no provider here: a plain file stands for it.
    val output = editor.stateHandler[PhotoEditorSaveSettings::class].outputUri!!
    // Anything the editor writes to its output URI goes into exported.
    shadowOf(app.contentResolver).registerOutputStreamSupplier(output) { FileOutputStream(exported) }
    return editor
  }

  /** Hands the editor's result back to MainActivity, as Android does when it finishes. */
  private fun finish(editor: PhotoEditorActivity) {
    // The result of the wait is ignored; receiveResult runs either way.
    idleUntil { editor.isFinishing }
    // Robolectric matches editor.intent to the request MainActivity made, so MainActivity's result
    // handler gets the editor's code and data.
    shadowOf(main).receiveResult(editor.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
  }

  @Test fun presentOpensTheEditorWithTheToolsItsLicenceAllows() {
    val editor = present()

    // The main menu is expected to offer no tools.
    assertTrue(editor.stateHandler[UiConfigMainMenu::class].toolList.isEmpty())
    // The editor loads the photo that present wrote.
    assertEquals(Uri.fromFile(File(app.filesDir, "photo.jpg")), editor.stateHandler[ly.img.android.pesdk.backend.model.state.LoadSettings::class].source)
  }

  @Test fun saveSendsTheWrittenImageAndCancelSaysSo() {
    val editor = present()
    editor.onSaveClicked()
    finish(editor)

    val (name, data) = js.events.last()
    assertEquals("PhotoEditorDidSave", name)
    // The saved path sent to JavaScript is the editor's output URI as a string.
    assertEquals(editor.stateHandler[PhotoEditorSaveSettings::class].outputUri.toString(), (data as ReadableMap).getString("path"))
    val image = exported.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    // The export keeps the source size of 80 x 60.
    assertEquals(80 to 60, image.width to image.height)
    // The photo's own blue, away from the branding mark that the unlicensed editor draws.
    assertTrue(Color.blue(image.getPixel(40, 30)) > 200 && Color.red(image.getPixel(40, 30)) < 60)

    // A second present in the same test overwrites photo.jpg and opens a new editor.
    val closed = present()
    closed.onCloseClicked()
    finish(closed)
    // A cancel sends its event with no data.
    assertEquals("PhotoEditorDidCancel" to null, js.events.last())
  }

  @Test fun aToolsSettingsOutsideAnEditorStillTellItsListeners() {
    val heard = mutableListOf<String>()
    // One setFocusPosition call with these arguments is expected to notify POSITION and then
    // GRADIENT_RADIUS, in that order.
    FocusSettings().apply { addCallback { heard += it } }.setFocusPosition(0.3, 0.4, 0f, 0.2, 0.4)

    assertEquals(listOf(FocusSettings.Event.POSITION, FocusSettings.Event.GRADIENT_RADIUS), heard)
  }
}
