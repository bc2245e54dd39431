package ly.img.android.pesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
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
class EditorScreenTest {
  private val app = RuntimeEnvironment.getApplication()
  private val source = File(app.filesDir, "photo.jpg").apply {
    outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
  }
  private val output = File(app.filesDir, "edited.jpg")

  /** The editor as the builder starts it, with the settings PESDKModule.present gives it. */
  private fun editor(): PhotoEditorActivity {
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    // Robolectric can't close a file Uri's output stream on Java 17: a plain file stream stands in.
    shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.fromFile(output)) { FileOutputStream(output) }
    val settings = PhotoEditorSettingsList().apply {
      getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(source)
      getSettingsModel(PhotoEditorSaveSettings::class.java).apply { setOutputToUri(Uri.fromFile(output)); outputMode = OutputMode.EXPORT_ALWAYS }
    }
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    PhotoEditorBuilder(host).setSettingsList(settings).startActivityForResult(host, 1)
    val started = shadowOf(host).nextStartedActivityForResult
    assertEquals(PhotoEditorActivity::class.java.name, started.intent.component!!.className)
    return Robolectric.buildActivity(PhotoEditorActivity::class.java, started.intent).setup().get()
  }

  private fun awaitFinish(activity: Activity) {
    for (i in 0 until 500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (activity.isFinishing) return
      Thread.sleep(10)
    }
  }

  @Test fun saveExportsTheImageAndCancelGivesNoResult() {
    val editor = editor()
    assertEquals(emptyList<Any>(), editor.stateHandler[UiConfigMainMenu::class].toolList.toList())

    editor.onSaveClicked()
    awaitFinish(editor)
    assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
    assertEquals(Uri.fromFile(output), EditorSDKResult(shadowOf(editor).resultIntent).resultUri)
    val image = output.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    assertEquals(80 to 60, image.width to image.height)

    val closed = editor()
    closed.onCloseClicked()
    assertTrue(closed.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)
  }
}
