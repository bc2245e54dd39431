// Stand-in for the editor SDK's frame buffer texture: a Bitmap of a set size; while it records,
// whatever a program draws lands in it unchanged.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.opengl.RawBitmap

open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture() {
  private var bufferWidth = 1
  private var bufferHeight = 1
  private val previous = ArrayList<GlFrameBufferTexture?>()

  init { setSize(width, height) }

  override fun getWidth() = bufferWidth
  override fun getHeight() = bufferHeight
  fun textureWidth() = bufferWidth
  fun textureHeight() = bufferHeight

  fun setSize(width: Int, height: Int): Boolean {
    val changed = width != bufferWidth || height != bufferHeight
    bufferWidth = width.coerceAtLeast(1)
    bufferHeight = height.coerceAtLeast(1)
    if (changed && pixels != null) setPixels(scaled(pixels, bufferWidth, bufferHeight))
    return changed
  }

  fun changeSize(width: Int, height: Int) = setSize(width, height)
  fun changeSize(texture: GlTexture) = setSize(texture.width, texture.height)

  @JvmOverloads fun startRecord(clear: Boolean = false) {
    previous.add(RECORDING.get())
    RECORDING.set(this)
    if (clear || pixels == null) setPixels(Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888))
  }

  fun stopRecord() {
    if (previous.isNotEmpty()) RECORDING.set(previous.removeAt(previous.size - 1))
  }

  fun startRecording(clear: Boolean) = startRecord(clear)
  fun stopRecording() = stopRecord()

  /** Records at the viewport's size. */
  fun begin(clear: Boolean) {
    VIEWPORT.get()?.let { setSize(it[0], it[1]) }
    startRecord(clear)
  }

  fun end() = stopRecord()
  @JvmOverloads fun bind(clear: Boolean = false) = startRecord(clear)
  fun unbind() = stopRecord()
  fun resetViewPortAndUnuseFramebuffer() = stopRecord()

  /** Records [block]'s draws, cleared first. */
  inline fun using(block: () -> Unit) {
    startRecord(true)
    try { block() } finally { stopRecord() }
  }

  /** Records [block]'s draws, sized like [source]. */
  inline fun using(source: GlTexture, block: () -> Unit) {
    changeSize(source)
    using(block)
  }

  fun frameBufferHandle() = textureHandle

  fun setSourceTexture(texture: GlTexture) {
    if (texture !== this && texture.pixels != null) setPixels(scaled(texture.pixels, bufferWidth, bufferHeight))
  }

  fun copyFrom(texture: GlTexture) {
    changeSize(texture)
    setSourceTexture(texture)
  }

  fun renderTexture(texture: GlTexture, width: Int, height: Int) {
    setSize(width, height)
    setSourceTexture(texture)
  }

  @JvmOverloads fun readBitmap(reuse: Bitmap? = null): Bitmap =
    pixels?.copy(Bitmap.Config.ARGB_8888, true) ?: Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888)

  fun readRegionBitmap(x: Int, y: Int, width: Int, height: Int): Bitmap = Bitmap.createBitmap(readBitmap(), x, y, width, height)

  fun readPixels() = Pixels(IntArray(bufferWidth * bufferHeight).also { readBitmap().getPixels(it, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight) })

  fun readPixels(target: RawBitmap, x: Int, y: Int, width: Int, height: Int) =
    readRegionBitmap(x, y, width, height).getPixels(target.data, 0, width, 0, 0, width, height)

  fun pixelBuffer() = PixelBuffer(this)

  /** Read-back pixels, ARGB. */
  class Pixels(private val data: IntArray) {
    fun asIntArray() = data
  }

  /** The buffer a chunked read goes through: while bound, it holds the texture's pixels. */
  class PixelBuffer(private val texture: GlFrameBufferTexture) {
    fun bind(width: Int, height: Int) = BOUND.set(scaled(texture.readBitmap(), width, height))
    fun unbind() = BOUND.remove()

    companion object {
      private val BOUND = ThreadLocal<Bitmap>()

      /** The pixels of the bound buffer, or null. */
      @JvmStatic fun bound(): Bitmap? = BOUND.get()
    }
  }

  companion object {
    private val RECORDING = ThreadLocal<GlFrameBufferTexture?>()
    private val IMAGE = ThreadLocal<GlTexture?>()

    /** The size of the surface being drawn, as the GL viewport; set by the GL view before each frame. */
    @JvmField val VIEWPORT = ThreadLocal<IntArray>()

    /** The image a program samples. */
    @JvmStatic fun useImage(texture: GlTexture) = IMAGE.set(texture)

    /** Draws with an android Canvas into the recording texture (for the stand-ins that draw without a shader). */
    @JvmStatic fun drawOnRecording(block: (Canvas) -> Unit) {
      val target = RECORDING.get() ?: return
      val out = target.pixels?.copy(Bitmap.Config.ARGB_8888, true) ?: Bitmap.createBitmap(target.bufferWidth, target.bufferHeight, Bitmap.Config.ARGB_8888)
      block(Canvas(out))
      target.setPixels(out)
    }

    /** A draw: the sampled image lands in the part of the recording texture given relative to its size (null: all of it). */
    @JvmStatic @JvmOverloads fun drawImage(shape: RectF? = null) {
      val target = RECORDING.get() ?: return
      val image = IMAGE.get()?.takeIf { it !== target }?.pixels ?: return
      if (shape == null) return target.setPixels(scaled(image, target.bufferWidth, target.bufferHeight))
      val out = target.pixels?.copy(Bitmap.Config.ARGB_8888, true) ?: Bitmap.createBitmap(target.bufferWidth, target.bufferHeight, Bitmap.Config.ARGB_8888)
      val to = RectF(shape.left * out.width, shape.top * out.height, shape.right * out.width, shape.bottom * out.height)
      Canvas(out).drawBitmap(image, null, to, Paint(Paint.FILTER_BITMAP_FLAG))
      target.setPixels(out)
    }
  }
}
