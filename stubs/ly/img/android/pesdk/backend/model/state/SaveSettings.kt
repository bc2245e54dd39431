// Stand-in for the editor SDK's SaveSettings: where and in which format the editor exports.
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class SaveSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
  private var exportFormatValue: ExportFormat by ValueImp(ExportFormat.AUTO, ExportFormat::class.java, RevertStrategy.NONE, false)
  var outputType: OutputType by ValueImp(OutputType.TEMP, OutputType::class.java, RevertStrategy.NONE, false)
    private set
  var outputFolder: String? by ValueImp(null, String::class.java, RevertStrategy.NONE, false)
    private set
  var outputName: String? by ValueImp(null, String::class.java, RevertStrategy.NONE, false)
    private set
  var outputUri: Uri? by ValueImp(null, Uri::class.java, RevertStrategy.NONE, false)
    private set
  var outputMode: OutputMode by ValueImp(OutputMode.EXPORT_IF_NECESSARY, OutputMode::class.java, RevertStrategy.NONE, false)

  val exportFormat: ExportFormat get() = exportFormatValue

  fun setExportFormat(format: ExportFormat) {
    exportFormatValue = format
  }

  fun setOutputToUri(uri: Uri?) = setOutput(OutputType.USER_URI, uri, null, null)

  private fun setOutput(type: OutputType, uri: Uri?, folder: String?, name: String?) {
    outputType = type
    outputUri = uri
    outputFolder = folder
    outputName = name
    dispatchEvent("AbstractSaveSettings.OUTPUT_URI")
  }

  companion object {
    /** Replaces each <date pattern> in a file name by the current date in that pattern. */
    @JvmField var convertFileName: (String) -> String = { name ->
      Regex("<([^>]*)>").replace(name) { SimpleDateFormat(it.groupValues[1], Locale.US).format(Date()) }
    }
  }
}
