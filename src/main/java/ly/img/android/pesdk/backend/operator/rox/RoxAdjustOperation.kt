package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.opengl.GLES20

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramAdjust
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

/**
 * This is a Operation to calculate the color adjustments (light, color, etc.)
 */
class RoxAdjustOperation : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1F

  private val adjustProgram by SetupInit { GlProgramAdjust() }
  private val frameBufferTexture by SetupInit { GlFrameBufferTexture().apply { setFilter(GLES20.GL_LINEAR) } }

  private val adjustmentSettings by lazy { stateHandler.getStateModel(ColorAdjustmentSettings::class.java) }
  /**
   * Reused on every render to avoid allocating. setColorMatrixValues resets it before filling it.
   */
  private val colorMatrix = ColorMatrix()

  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  /**
   * Create and change the given Paint color matrix by using the given [ColorAdjustmentSettings]
   */
  fun changePaintColorMatrix(paint: Paint, settings: ColorAdjustmentSettings) {
    paint.colorFilter = ColorMatrixColorFilter(createColorMatrix(settings))
  }

  /**
   * Create a matrix to be used with [ColorMatrixColorFilter] by using the given [ColorAdjustmentSettings]
   */
  fun createColorMatrix(settings: ColorAdjustmentSettings): ColorMatrix {
    // A fresh matrix, so a Paint filter built from it is not changed by later renders, which reuse
    // the shared matrix.
    val result = ColorMatrix()
    setColorMatrixValues(settings, result)

    return result
  }

  override fun doOperation(requested: Requested): GlTexture {
    val request = Request.generateSourceRequest(requested)
    val originalTexture = requestSourceAsTexture(request)
    request.recycle()

    // With all adjustments at their defaults no framebuffer pass runs and the source texture is
    // returned as is.
    if (!adjustmentSettings.hasNonDefaults()) {
      return originalTexture
    } else {
      frameBufferTexture.apply {
        // The framebuffer is resized to the source on every call, because request sizes may
        // differ.
        changeSize(originalTexture)
        try {
          // Start use GlFramebuffer
          startRecord(true)

          adjustProgram.use()

          adjustProgram.setUniformImage(originalTexture)

          // Set the Blacks
          adjustProgram.setUniformBlacks(adjustmentSettings.blacks)

          // Set the Whites
          adjustProgram.setUniformWhites(adjustmentSettings.whites)

          // Set the Temperature
          adjustProgram.setUniformTemperature(adjustmentSettings.temperature)

          // Set the Gamma
          adjustProgram.setUniformGamma(adjustmentSettings.gamma)

          // Set the Shadows
          adjustProgram.setUniformShadows(adjustmentSettings.shadow)

          // Set the Highlights
          adjustProgram.setUniformHighlights(adjustmentSettings.highlight)

          // Set the color matrix
          adjustProgram.setAndroidColorMatrix(setColorMatrixValues(adjustmentSettings, colorMatrix))

          // Blit texture to viewport
          adjustProgram.blitToViewPort()

        } catch (e: Exception) {
          // A failed draw is only printed. The framebuffer is still unbound in finally, and its
          // texture is returned anyway.
          e.printStackTrace()
        } finally {
          // Stop use GlFramebuffer
          resetViewPortAndUnuseFramebuffer()
        }
      }

      return frameBufferTexture
    }
  }

  /**
   * Fills and returns the given instance. postConcat applies each new matrix after the ones before
   * it, so colors go through exposure, then saturation, contrast and brightness. Color matrices do
   * not commute, so reordering these calls changes the result.
   */
  fun setColorMatrixValues(settings: ColorAdjustmentSettings, colorMatrix: ColorMatrix): ColorMatrix {
    colorMatrix.reset()

    val exposure = settings.exposure
    val contrast = settings.contrast
    val saturation = settings.saturation
    val brightness = settings.brightness

    // Grant an operation order.
    colorMatrix.postConcat(ColorMatrixUtils.generateExposureMatrix(exposure))
    colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(saturation))
    colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(contrast))
    colorMatrix.postConcat(ColorMatrixUtils.generateBrightnessMatrix(brightness))

    return colorMatrix
  }
}
