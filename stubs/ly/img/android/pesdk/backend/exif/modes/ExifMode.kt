// Stand-in for the editor SDK's EXIF modes: which tags of the source go into the export, and the
// writer that puts the source's EXIF segment (with the tags set here) after the new JPEG's start marker.
package ly.img.android.pesdk.backend.exif.modes

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable

abstract class ExifMode : Serializable {
  private val shortTags = HashMap<Int, Short>()

  fun setExifTagValue(tag: Int, value: Short) {
    shortTags[tag] = value
  }

  /** The source's EXIF segment (APP1, marker included) with the set tags changed, or null. */
  protected open fun exifSegment(source: InputStream?): ByteArray? {
    val input = DataInputStream(source ?: return null)
    if (input.readUnsignedShort() != 0xFFD8) return null
    while (true) {
      val marker = input.readUnsignedShort()
      if (marker == 0xFFDA || marker and 0xFF00 != 0xFF00) return null
      val segment = ByteArray(input.readUnsignedShort() - 2).also { input.readFully(it) }
      if (marker == 0xFFE1 && String(segment, 0, 4) == "Exif") return byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((segment.size + 2) shr 8).toByte(), (segment.size + 2).toByte()) + setTags(segment)
    }
  }

  /** Writes the set SHORT tags of the first image directory (TIFF data after "Exif\0\0"). */
  private fun setTags(segment: ByteArray): ByteArray {
    val little = segment[6] == 'I'.code.toByte()
    fun read(at: Int, bytes: Int) = (0 until bytes).fold(0) { v, i -> v or ((segment[6 + at + i].toInt() and 0xFF) shl (8 * if (little) i else bytes - 1 - i)) }
    val directory = read(4, 4)
    for (entry in 0 until read(directory, 2)) {
      val at = directory + 2 + entry * 12
      val value = shortTags[read(at, 2)]?.toInt() ?: continue
      if (read(at + 2, 2) != 3) continue
      segment[6 + at + 8] = (if (little) value else value shr 8).toByte()
      segment[6 + at + 9] = (if (little) value shr 8 else value).toByte()
    }
    return segment
  }

  /** Copies [jpeg] to [output] with the source's EXIF segment after the start marker. */
  fun writeExif(source: InputStream?, jpeg: InputStream, output: OutputStream?, close: Boolean) {
    output ?: return
    val exif = try { exifSegment(source) } catch (e: Exception) { null }
    val start = ByteArray(2).also { DataInputStream(jpeg).readFully(it) }
    output.write(start)
    exif?.let { output.write(it) }
    jpeg.copyTo(output)
    if (close) output.close() else output.flush()
  }
}

/** Copies every tag of the source. */
class ExifModeCopyAll : ExifMode()
