// Stand-in for the editor SDK's source readers: a stream of a Uri's content, and a video source (not decoded here).
package ly.img.android.pesdk.backend.decoder

import android.net.Uri
import java.io.InputStream
import ly.img.android.e_2

object Decoder {
  @JvmStatic fun getInputStream(uri: Uri?): InputStream? = uri?.let { e_2.b().contentResolver.openInputStream(it) }
}

/** A video to play or export; no frame is decoded here (no MediaCodec). */
class VideoSource private constructor(val uri: Uri) {
  companion object {
    @JvmStatic fun create(uri: Uri) = VideoSource(uri)
  }
}
