// Stand-in for the editor SDK's image, source, canvas and mip-map textures: each carries a Bitmap.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw

open class GlImageTexture : GlTexture() {
  var loadBitmap: Bitmap?
    get() = pixels
    set(value) = setBitmap(value)

  open fun setBitmap(bitmap: Bitmap?) { setPixels(bitmap) }
}

class GlBitmapTexture(bitmap: Bitmap?) : GlImageTexture() {
  init { setBitmap(bitmap) }
}

/** The loaded source image; read() hands a region of it on. */
class GlSourceTileTexture : GlTexture() {
  private var invalidate: () -> Unit = {}

  fun setSource(source: ImageSource, exportMode: Boolean) {
    setPixels(source.bitmap)
    invalidate()
  }

  fun isReady() = pixels != null
  fun init(positionInNanos: Long, playing: Boolean) {}
  fun initInExportMode(positionInNanos: Long) {}
  fun unInit() {}
  fun hasNextPreviewFrame() = false
  fun getCurrentVideoPositionInNanos() = 0L
  fun hasKeyFrame() = true
  fun setInvalidateFlagCalback(callback: () -> Unit) { invalidate = callback }
  fun startVideo() {}
  fun stopVideo() {}
  fun seekVideoTo(positionInNanos: Long) {}
  fun startSeek() {}
  fun stopSeek() {}
  fun setMinMaxVideoPosition(min: Long, max: Long) {}

  /** Copies the region of the image into the texture, fitted to its size. */
  fun read(region: MultiRect, texture: GlFrameBufferTexture, export: Boolean): Boolean {
    val source = pixels ?: return false
    val clip = region.obtainRoundOut().apply { if (!intersect(0, 0, source.width, source.height)) set(0, 0, source.width, source.height) }
    texture.setSourceTexture(GlBitmapTexture(Bitmap.createBitmap(source, clip.left, clip.top, clip.width(), clip.height())))
    return true
  }
}

/** A texture drawn on with an android Canvas. */
class GlCanvasTexture : GlImageTexture() {
  fun setSize(width: Int, height: Int) {
    if (width != this.width || height != this.height) setPixels(Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
  }

  fun lockCanvas(): Canvas? = pixels?.let { Canvas(it) }
  fun unlockCanvasAndPost() {}
  fun isValid() = pixels != null
}

/** Mip-map levels kept as frame buffers. */
class GlVirtualMipMapTexture : GlTexture() {
  enum class VirtualTextureType { TEXTURE_CHOICE }

  private var pixelScaleX = 1f
  private var pixelScaleY = 1f
  private var texturePadding = 0
  private var overMipMappingFactor = 0
  private var mipMapLevelCount = 1
  private var textureWidth = 1
  private var textureHeight = 1
  private val mipMapDimensions = IntArray(32)
  private val mipMapTextures = Array(8) { GlFrameBufferTexture() }
  private val drawRect = GlRect()
  private val drawProgram = GlProgramShapeDraw()

  fun getPixelScaleX() = pixelScaleX
  fun setPixelScaleX(value: Float) { pixelScaleX = value }
  fun getPixelScaleY() = pixelScaleY
  fun setPixelScaleY(value: Float) { pixelScaleY = value }
  fun getTexturePadding() = texturePadding
  fun setTexturePadding(value: Int) { texturePadding = value }
  fun getOverMipMappingFactor() = overMipMappingFactor
  fun setOverMipMappingFactor(value: Int) { overMipMappingFactor = value }
  fun getMipMapLevelCount() = mipMapLevelCount
  fun setMipMapLevelCount(value: Int) { mipMapLevelCount = value.coerceIn(1, 8) }
  fun getTextureWidth() = textureWidth
  fun setTextureWidth(value: Int) { textureWidth = value }
  fun getTextureHeight() = textureHeight
  fun setTextureHeight(value: Int) { textureHeight = value }
  fun getMipMapDimensions() = mipMapDimensions
  fun getMipMapTextures(): Array<out GlTexture> = mipMapTextures
  fun getDrawRect() = drawRect
  fun getDrawProgram() = drawProgram
  override fun getPixels(): Bitmap? = mipMapTextures[0].pixels

  class StepInfo private constructor() {
    var width = 0
    var height = 0
    var marginLeft = 0f
    var marginTop = 0f
    var marginRight = 0f
    var marginBottom = 0f
    var sourceSample = 1f
    var relativePaddingLeft = 0f
    var relativePaddingTop = 0f
    var relativePaddingRight = 0f
    var relativePaddingBottom = 0f
    val region: MultiRect = MultiRect.permanent()
    fun recycle() {}

    companion object {
      @JvmStatic fun obtain() = StepInfo()
    }
  }
}
