/*
 * Checks the photo editor settings list as the React Native module builds it: a file source, a
 * content Uri for output and EXPORT_ALWAYS. The list must survive a Parcel round trip with
 * product, source and save settings intact. A save state must take the output Uri, and must take a
 * format chosen on SaveSettings over the PNG source's own. An edit must not take effect when no
 * license is set up.
 */
package ly.img.android.pesdk

import android.net.Uri
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import android.app.Activity
import java.io.File
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EditorSettingsTest {
  private val source = Uri.parse("file:///sdcard/a.jpg")
  /**
   * The output is a content Uri, so the save settings treat it as a user-given Uri.
   */
  private val output = Uri.parse("content://media/external/images/media/7")

  /** The list as PESDKModule.present builds it. */
  private fun moduleSettings() = PhotoEditorSettingsList().apply {
    getSettingsModel(LoadSettings::class.java).source = source
    getSettingsModel(PhotoEditorSaveSettings::class.java).apply {
      setOutputToUri(output)
      outputMode = OutputMode.EXPORT_ALWAYS
    }
  }

  @Test fun settingsListKeepsTheModuleSettingsThroughAParcel() {
    val parcel = Parcel.obtain()
    moduleSettings().writeToParcel(parcel, 0)
    // The parcel is rewound to 0 before the list is read back through CREATOR.
    parcel.setDataPosition(0)
    val list: SettingsList = PhotoEditorSettingsList.CREATOR.createFromParcel(parcel)

    assertEquals(IMGLYProduct.PESDK, list.product)
    assertEquals(source, list.getSettingsModel(LoadSettings::class.java).source)
    val save = list.getSettingsModel(SaveSettings::class.java)
    // Asking by the base class or by the photo editor subclass must give the very same model
    // instance.
    assertSame(save, list.getSettingsModel(PhotoEditorSaveSettings::class.java))
    // setOutputToUri is what makes the output type USER_URI.
    assertEquals(OutputType.USER_URI, save.outputType)
    assertEquals(output, save.outputUri)
    assertEquals(OutputMode.EXPORT_ALWAYS, save.outputMode)
  }

  @Test fun saveStateTakesTheOutputUriAndAChosenFormatOverThePngSource() {
    // The file holds only the first four bytes of the PNG signature and no image data.
    val png = File.createTempFile("source", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) }
    val settings = moduleSettings().apply { getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(png) }
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication(), settings)
    // The source info is loaded before the save state is queried, so the PNG source is known to
    // it.
    stateHandler[LoadState::class].loadSourceInfo()
    val saveState = stateHandler[EditorSaveState::class]
    val activity = Robolectric.buildActivity(Activity::class.java).get()

    saveState.prepareOutputUri(activity) {}
    assertEquals(output, saveState.getOutputUri())
    saveState.reset()
    stateHandler[SaveSettings::class].setExportFormat(ExportFormat.IMAGE_JPEG)
    // After reset, the JPEG chosen on SaveSettings must win over the PNG source's format.
    assertEquals(ExportFormat.IMAGE_JPEG, saveState.determineExportFormat())
  }

  @Test fun unlicensedSettingsRefuseAnEdit() {
    val transform = StateHandler(RuntimeEnvironment.getApplication(), moduleSettings())[TransformSettings::class]

    // No license is set up anywhere in this test, so the rotation must stay 0 and the settings
    // must report no non-default values.
    transform.setRotation(90f)

    assertEquals(0f, transform.getRotation())
    assertEquals(false, transform.hasNonDefaults())
  }
}
