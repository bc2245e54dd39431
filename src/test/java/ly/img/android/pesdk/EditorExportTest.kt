/*
 * Writes a 96 x 72 solid red image as JPEG or PNG into the app's files and runs the editor's save
 * path on it with no preview. The test then decodes the written file. The export helper points the
 * load settings at the source and the save settings at a file Uri. It prepares the output Uri on
 * an unstarted Activity and waits until saveResult's callback hands back that Uri.
 */
package ly.img.android.pesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.solreno.wdt.idleUntil
import java.io.File
import java.io.FileOutputStream
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorExportTest {
  private val files = RuntimeEnvironment.getApplication().filesDir

  /**
   * The image is filled with red before compressing at quality 95, so sampled pixels can be
   * checked for colour after lossy JPEG.
   */
  private fun image(name: String, format: Bitmap.CompressFormat) = File(files, name).apply {
    outputStream().use { Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(format, 95, it) }
  }

  /** Exports headlessly (no preview) as EditorSaveState.saveResult does, and gives the written file. */
  private fun export(source: File): File {
    // The output goes to out- plus the source name, in the same files directory.
    val output = File(files, "out-" + source.name)
    // Robolectric can't close a file Uri's output stream on Java 17 (FileDescriptor is not opened to it): a plain file stream stands in.
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStreamSupplier(Uri.fromFile(output)) { FileOutputStream(output) }
    val settings = PhotoEditorSettingsList().apply {
      getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(source)
      getSettingsModel(PhotoEditorSaveSettings::class.java).setOutputToUri(Uri.fromFile(output))
    }
    val saveState = settings.getStateModel(EditorSaveState::class.java)
    // The output Uri has to be prepared before saveResult is called.
    saveState.prepareOutputUri(Robolectric.buildActivity(Activity::class.java).get()) {}
    var result: Uri? = null
    // Only the callback's third argument, the written Uri, is kept; a non-null value ends the wait
    // below.
    saveState.saveResult(RuntimeEnvironment.getApplication()) { _, _, uri -> result = uri }
    idleUntil(1000) { result != null }
    assertEquals(Uri.fromFile(output), result)
    return output
  }

  @Test fun headlessExportWritesTheImageAtItsSize() {
    val output = export(image("photo.jpg", Bitmap.CompressFormat.JPEG))

    val bytes = output.readBytes()
    // FF D8 is the JPEG start-of-image marker, so a JPEG source is written as JPEG.
    assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    assertEquals(96 to 72, bitmap.width to bitmap.height)
    // Two sample points, near a corner and at the centre, must still be strongly red with little
    // green; the thresholds leave room for JPEG loss.
    for ((x, y) in listOf(8 to 6, 48 to 36)) assertTrue(Color.red(bitmap.getPixel(x, y)) > 200 && Color.green(bitmap.getPixel(x, y)) < 60)
  }

  @Test fun aPngSourceIsSavedAsPng() {
    val bytes = export(image("picture.png", Bitmap.CompressFormat.PNG)).readBytes()

    // Bytes 1 to 3 of a PNG signature spell PNG.
    assertEquals("PNG", String(bytes, 1, 3))
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    assertEquals(96 to 72, bitmap.width to bitmap.height)
  }
}
