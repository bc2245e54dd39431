// Stand-in for the editor SDK's native chunked JPEG encoder (libnative-jpeg): it gathers the chunks
// read from the bound pixel buffer into one image and writes it through Bitmap.compress at the end.
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import ly.img.android.opengl.textures.GlFrameBufferTexture

class NativeJpegEncoder {
  private lateinit var image: Bitmap
  private var chunkWidth = 1
  private var chunkHeight = 1
  private var quality = 80
  private var chunkIndex = 0

  /** Starts the image; the stream gets the start-of-image marker. */
  fun writeHeader(outputStream: OutputStream, buffer: ByteArray, width: Int, height: Int, chunkWidth: Int, chunkHeight: Int, quality: Int) {
    image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    this.chunkWidth = chunkWidth
    this.chunkHeight = chunkHeight
    this.quality = quality
    chunkIndex = 0
    outputStream.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte()))
  }

  /** Takes the next chunk, in rows of chunks from the top left, from the bound pixel buffer (width and height swapped). */
  fun readChunkInSwappedOrder(outputStream: OutputStream, buffer: ByteArray) {
    val chunk = GlFrameBufferTexture.PixelBuffer.bound() ?: return
    val perLine = (image.width + chunkWidth - 1) / chunkWidth
    val left = (chunkIndex % perLine) * chunkWidth
    val top = (chunkIndex / perLine) * chunkHeight
    Canvas(image).drawBitmap(Bitmap.createScaledBitmap(chunk, chunkWidth, chunkHeight, true), left.toFloat(), top.toFloat(), null)
    chunkIndex++
  }

  /** Encodes the gathered image and writes it after the start-of-image marker. */
  fun writeEOF(outputStream: OutputStream, buffer: ByteArray) {
    val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    outputStream.write(jpeg, 2, jpeg.size - 2)
  }
}
