/*
 * Applies a clarity effect by first requesting the source texture for the same region. A clarity
 * of exactly zero returns that source untouched. Any other value renders the source through the
 * clarity shader into this operation's own framebuffer texture, which is returned. The shader
 * receives the one-pixel step derived from the requested size, the clarity strength and a colour
 * matrix rebuilt on each call. Drawing errors are printed, and the framebuffer is still unbound
 * afterwards.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.opengl.GLES20

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramClarity
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

/**
 * This is a Operation to calculate a clarity effect on the image stage.
 */
class RoxClarityOperation : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1F

  private val clarityProgram by SetupInit { GlProgramClarity() }
  private val frameBufferTexture by SetupInit { GlFrameBufferTexture().apply { setFilter(GLES20.GL_LINEAR) } }

  private val adjustmentSettings by lazy { stateHandler.getStateModel(ColorAdjustmentSettings::class.java) }
  private val colorMatrix = ColorMatrix()

  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  override fun doOperation(requested: Requested): GlTexture {
    val request = Request.generateSourceRequest(requested)
    val originalTexture = requestSourceAsTexture(request)
    // The request is recycled once the texture is fetched, because only the texture is used after
    // this point.
    request.recycle()

    // This is an exact float comparison, so any non-zero clarity, however small, runs the shader.
    if (adjustmentSettings.clarity == 0F) return originalTexture

    frameBufferTexture.apply {
      changeSize(originalTexture)
      try {
        // Start use GlFramebuffer
        startRecord(true)

        val clarity = adjustmentSettings.clarity
        clarityProgram.use()

        clarityProgram.setUniformImage(originalTexture)
        // The size of one pixel in texture coordinates. For example, a width of 1000 gives 0.001.
        clarityProgram.setUniformPixelDimension((1f / requested.width.toFloat()), (1f / requested.height.toFloat()))
        clarityProgram.setUniformClarity(clarity)

        // The matrix is a reused field, so it must be reset, or each postConcat would stack onto
        // the previous call's result.
        colorMatrix.reset()
        // Clarity 1 lowers saturation by 0.3 and raises contrast by 0.1, and the effect scales
        // linearly with the clarity value.
        colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(-0.3f * clarity))
        colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(0.1f * clarity))
        clarityProgram.setAndroidColorMatrix(colorMatrix)

        // Blit texture to viewport
        clarityProgram.blitToViewPort()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        // Stop use GlFramebuffer
        resetViewPortAndUnuseFramebuffer()
      }
    }

    // The same texture instance is returned on every call, so the next render overwrites its
    // contents.
    return frameBufferTexture
  }
}
