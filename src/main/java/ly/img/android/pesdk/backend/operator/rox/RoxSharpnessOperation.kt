/*
 * Applies the sharpness adjustment as one GL pass. It fetches the source texture and returns it
 * unchanged when sharpness is exactly zero. Otherwise it renders the source through the sharpness
 * program into its own linear-filtered framebuffer texture and returns that texture. The program
 * and framebuffer are created at GL setup and reused, so every sharpened result is the same
 * texture object.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramSharpness
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

internal class RoxSharpnessOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val sharpnessProgram: GlProgramSharpness by RoxOperation.SetupInit { GlProgramSharpness() }
    private val frameBufferTexture: GlFrameBufferTexture by RoxOperation.SetupInit {
        GlFrameBufferTexture().apply {
            setFilter(GLES20.GL_LINEAR)
        }
    }

    private val adjustmentSettings: ColorAdjustmentSettings by lazy {
        stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val request = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(request)
        // The request is recycled as soon as the texture is obtained; it is not needed afterwards.
        request.recycle()

        // An exact zero skips the pass and the framebuffer entirely.
        if (adjustmentSettings.sharpness == 0f) {
            return sourceTexture
        }

        @Suppress("NAME_SHADOWING")
        val frameBufferTexture = frameBufferTexture
        frameBufferTexture.setSourceTexture(sourceTexture)

        try {
            frameBufferTexture.bind(clear = true)

            sharpnessProgram.apply {
                use()
                setUniformImage(sourceTexture)
                // One texel step is the reciprocal of the requested size; for example, 1000 by 500
                // gives 0.001 and 0.002.
                setUniformPixelDimension(1f / requested.width, 1f / requested.height)
                setUniformSharpness(adjustmentSettings.sharpness)
                blitToViewPort()
            }
        } catch (ex: Exception) {
            // A render failure is only printed, and the framebuffer texture is still returned
            // below.
            ex.printStackTrace()
        } finally {
            // Unbinding in finally means the framebuffer is never left bound, even after an
            // exception.
            frameBufferTexture.unbind()
        }

        return frameBufferTexture
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

}
