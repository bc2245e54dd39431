// Stand-in for the editor SDK's model constants.
package ly.img.android.pesdk.backend.model.constant

import androidx.annotation.IntDef

enum class RevertStrategy { NONE, PRIMITIVE, CLONE_REVERT, REVERTIBLE_INTERFACE, SETTINGS_LIST_REVERT }

enum class ExportFormat(val fileExtension: String, val mimeType: String) {
  AUTO("", ""), IMAGE_JPEG(".jpg", "image/jpeg"), IMAGE_PNG(".png", "image/png"), VIDEO_MP4(".mp4", "video/mp4")
}

enum class ImageExportFormat(val exportFormat: ExportFormat) {
  AUTO(ExportFormat.AUTO), JPEG(ExportFormat.IMAGE_JPEG), PNG(ExportFormat.IMAGE_PNG)
}

enum class OutputType { TEMP, USER_URI, GALLERY_URI }

enum class OutputMode { EXPORT_ALWAYS, EXPORT_IF_NECESSARY, EXPORT_ONLY_SETTINGS_LIST }

enum class BlendMode { NORMAL, MULTIPLY, OVERLAY, SCREEN, LIGHTEN, DARKEN }

object CanvasMode {
  @IntDef(flag = true, value = [1, 2, 4, 8, 16, 32])
  @Retention(AnnotationRetention.SOURCE)
  annotation class Value
}
