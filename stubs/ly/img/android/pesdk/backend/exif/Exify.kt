// Stand-in for the editor SDK's EXIF tag ids.
package ly.img.android.pesdk.backend.exif

object Exify {
  object TAG {
    const val ORIENTATION = 0x0112
  }
}
