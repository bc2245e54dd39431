// Stand-in for the editor SDK's GL shapes, scissors and canvas state: no GL here; a shape's draw
// hands the sampled image on to the recording frame buffer (see GlFrameBufferTexture).
package ly.img.android.opengl.canvas

import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.graphics.RectF
import ly.img.android.opengl.programs.GlProgram
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

enum class ShapeVertices { DEFAULT, FLIPPED }

enum class ShapeMode { DEFAULT }

open class GlRect() : GlObject() {
  constructor(dynamic: Boolean) : this()
  constructor(vertices: ShapeVertices, dynamic: Boolean) : this()
  constructor(mode: ShapeMode, dynamic: Boolean) : this()
  constructor(textureCoordinates: FloatArray, dynamic: Boolean) : this()
  constructor(vertices: FloatArray, textureCoordinates: FloatArray, dynamic: Boolean) : this()

  /** Where a draw lands, relative to the target's size; null: all of it. */
  private var destination: RectF? = null

  fun setRegion(region: MultiRect) {}

  /** The shape, mapped by the transformation, placed within the region that the target shows. */
  fun setShape(shape: MultiRect, transformation: Transformation?, region: MultiRect) {
    val mapped = RectF(shape).apply { transformation?.mapRect(this); sort() }
    destination = RectF((mapped.left - region.left) / region.width(), (mapped.top - region.top) / region.height(),
      (mapped.right - region.left) / region.width(), (mapped.bottom - region.top) / region.height())
  }

  fun setShape(shape: MultiRect, width: Int, height: Int) =
    setShape(shape, null, MultiRect.obtain(0f, 0f, width.toFloat(), height.toFloat()))
  fun setTextureShape(shape: MultiRect, width: Int, height: Int) {}
  fun updateShape(shape: MultiRect, transformation: Transformation) {}
  /** Enabled and not drawn yet: a caller may draw it with a plain glDrawArrays, which disable() stands for. */
  private var pending = false

  fun bindProgram(program: GlProgram) = program.use()
  fun enable(program: GlProgram) { program.use(); pending = true }
  fun disable() { if (pending) draw() }
  fun draw() { pending = false; GlFrameBufferTexture.drawImage(destination) }
  inline fun use(program: GlProgram, block: GlRect.() -> Unit) {
    enable(program)
    block()
    disable()
  }

  companion object {
    @JvmField val TEXTURE_COORDS_BOTTOM_LEFT = floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
  }
}

class GlLayerRect : GlRect() {
  fun updateVertices(shape: MultiRect, transformation: Transformation?, region: MultiRect) = setShape(shape, transformation, region)
  fun updateTextureCoords(shape: MultiRect, transformation: Transformation?, region: MultiRect) {}
  fun useProgram(program: GlProgram) = enable(program)
  fun unbind() = disable()
}

class StageShape(dynamic: Boolean) : GlRect() {
  companion object {
    /** Maps x/y pairs from 0..width and 0..height into GL's -1..1 vertex space, in place. */
    @JvmStatic fun mapToVertexCoordinates(points: FloatArray, width: Float, height: Float) {
      for (i in points.indices step 2) {
        points[i] = points[i] / width * 2f - 1f
        points[i + 1] = 1f - points[i + 1] / height * 2f
      }
    }
  }
}

open class GlScissor : GlObject() {
  fun set(clip: MultiRect, region: MultiRect) {}
  fun setClipRect(clip: MultiRect, region: MultiRect) = set(clip, region)
  fun enable() {}
  fun disable() {}
}

class GlClearScissor : GlScissor()

object GlCanvas {
  @JvmStatic fun setClearColor(red: Float, green: Float, blue: Float, alpha: Float) {}
}

class EglSurfaceBinding(display: EGLDisplay?, surface: EGLSurface?) {
  fun makeCurrent() = true
  fun releaseCurrent() {}
}
