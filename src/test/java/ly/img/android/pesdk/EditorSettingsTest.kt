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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EditorSettingsTest {
  private val source = Uri.parse("file:///sdcard/a.jpg")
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
    parcel.setDataPosition(0)
    val list: SettingsList = PhotoEditorSettingsList.CREATOR.createFromParcel(parcel)

    assertEquals(IMGLYProduct.PESDK, list.product)
    assertEquals(source, list.getSettingsModel(LoadSettings::class.java).source)
    val save = list.getSettingsModel(SaveSettings::class.java)
    assertSame(save, list.getSettingsModel(PhotoEditorSaveSettings::class.java))
    assertEquals(OutputType.USER_URI, save.outputType)
    assertEquals(output, save.outputUri)
    assertEquals(OutputMode.EXPORT_ALWAYS, save.outputMode)
  }

  @Test fun stateHandlerDispatchesASettingsChange() {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication(), moduleSettings())
    val save = stateHandler[PhotoEditorSaveSettings::class]
    val events = mutableListOf<String>()
    save.addCallback { events += it }

    save.jpegQuality = 95

    assertEquals(listOf(PhotoEditorSaveSettings.Event.JPEG_QUALITY), events)
    assertEquals(95, stateHandler.createSettingsListDump().getSettingsModel(PhotoEditorSaveSettings::class.java).jpegQuality)
  }
}
