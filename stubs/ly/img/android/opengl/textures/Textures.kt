// Stand-in for the editor SDK's image, source and canvas textures: each carries a Bitmap.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect

open class GlImageTexture : GlTexture() {
  companion object {
    /** A texture with linear filtering. */
    @JvmStatic fun LINEAR() = GlImageTexture().apply { setFilter(android.opengl.GLES20.GL_LINEAR) }
  }

  var loadBitmap: Bitmap?
    get() = pixels
    set(value) = setBitmap(value)

  open fun setBitmap(bitmap: Bitmap?) { setPixels(bitmap) }
}

class GlBitmapTexture(bitmap: Bitmap?) : GlImageTexture() {
  init { setBitmap(bitmap) }
}

/** The older name of a bitmap texture. */
class BitmapTexture : GlImageTexture()

/** The loaded source image; read() hands a region of it on. */
class GlSourceTileTexture : GlTexture() {
  private var invalidate: () -> Unit = {}

  fun setSource(source: ImageSource, exportMode: Boolean) {
    setPixels(source.bitmap)
    invalidate()
  }

  /** No video frame is decoded here: the texture stays empty. */
  fun setSource(source: VideoSource, exportMode: Boolean) {
    setPixels(null)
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

  /** Draws the region of the image into the texture, mapped onto its whole size. */
  fun read(region: MultiRect, texture: GlFrameBufferTexture, export: Boolean): Boolean {
    val source = pixels ?: return false
    val out = Bitmap.createBitmap(texture.width, texture.height, Bitmap.Config.ARGB_8888)
    val toTexture = Matrix().apply { setRectToRect(region, RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()), Matrix.ScaleToFit.FILL) }
    Canvas(out).drawBitmap(source, toTexture, Paint(Paint.FILTER_BITMAP_FLAG))
    texture.setSourceTexture(GlBitmapTexture(out))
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
