// Stand-in for the editor SDK's stroke drawer: no shader here; a stroke's points are drawn as round
// dabs with an android Canvas into the frame buffer that records.
package ly.img.android.pesdk.backend.brush.drawer

import android.graphics.Paint
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.RelativeContext

class PaintChunkDrawer {
  private lateinit var chunk: PaintChunk
  private lateinit var context: RelativeContext
  private val program = GlProgramShapeDraw()

  fun setupForGl() {}

  fun setChunk(chunk: PaintChunk, context: RelativeContext) {
    this.chunk = chunk
    this.context = context
  }

  /**
   * Draws the stroke's points from [startLength] (a count of points) on, at most budget[0] of them;
   * budget[0] keeps what is left, negative when the stroke was cut off. Gives the points drawn so far.
   */
  fun drawGl(transformation: Transformation, startLength: Float, budget: IntArray): Float {
    val points = chunk.points
    val from = startLength.toInt()
    val count = minOf(points.size - from, budget[0])
    val brush = chunk.brush
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = brush.color }
    val radius = brush.size * minOf(context.width, context.height) / 2f
    GlFrameBufferTexture.drawOnRecording { canvas ->
      for (i in from until from + count) {
        val point = context.fromRelative(points[i])
        canvas.drawCircle(point[0], point[1], radius, paint)
      }
    }
    budget[0] = if (from + count < points.size) -1 else budget[0] - count
    return (from + count).toFloat()
  }

  /** The program that draws the stroke's buffer. */
  fun getChunkDrawGlProgram(texture: GlFrameBufferTexture) = program.also { it.setUniformImage(texture) }
}
