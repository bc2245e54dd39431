// Stand-in for the editor SDK's EXIF modes: which tags of the source go into the export.
package ly.img.android.pesdk.backend.exif.modes

import java.io.Serializable

abstract class ExifMode : Serializable

/** Copies every tag of the source. */
class ExifModeCopyAll : ExifMode()
