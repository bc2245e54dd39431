/*
 * Draws a circular crop mask over the source image when the current aspect is a masked crop, and
 * passes the source through unchanged in every other case. doOperation fetches the source texture,
 * takes the circle's centre and radius from the fitted crop rect, and renders through the crop
 * mask program into a frame buffer that this operation owns.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgramCropMask
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxCropMaskOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val cropMaskProgram by SetupInit { GlProgramCropMask() }
    private val transformSettings
            by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val showState
            by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            setTextureParams(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    override fun doOperation(requested: Requested): GlTexture {

        val imageSourceRequest = Request.generateSourceRequest(requested)
        val image: GlTexture = requestSourceAsTexture(imageSourceRequest)
        // The request is recycled as soon as the texture has been fetched and is not used after
        // this point.
        imageSourceRequest.recycle()

        val aspectConfig = transformSettings.getAspectConfig()

        // If we have no cropMask bypass the original image
        if (!(aspectConfig.isMaskedCrop &&
                        (aspectConfig.shouldExportCropMask() || requested.isPreviewMode) &&
                        !transformSettings.isInEditMode)) {
            return image
        }

        val cropRect = transformSettings.obtainFitRect(requested.getTransformation())
        val imageRectF = showState.imageRectF

        // maskPos is an obtained MultiRect that must be recycled once rendering is done. It only
        // serves to place the chunk's world coordinates.
        val maskPos = MultiRect.obtain(imageRectF)
        val centerX = cropRect.centerX()
        val centerY = cropRect.centerY()
        // The radius is half the shorter crop side minus half a unit. For example, a 400 x 300
        // crop gives 300 / 2 - 0.5 = 149.5.
        val maskRadius: Float = Math.min(cropRect.width, cropRect.height) / 2 - 0.5f

        frameBufferTexture.using(image) {
            cropMaskProgram.setUseDynamicInput(image.onTexturesIsDynamic)
            frameBufferTexture.using {

                cropMaskProgram.use()

                cropMaskProgram.setChunkWorldCords(requested.getRegion(), maskPos,
                        frameBufferTexture.width, frameBufferTexture.height)

                cropMaskProgram.setUniformColor(transformSettings.cropMaskColor)
                cropMaskProgram.setUniformTexSize(frameBufferTexture.width, frameBufferTexture.height)
                cropMaskProgram.setUniformSize(maskRadius)
                cropMaskProgram.setUniformGradientSize(1f)
                cropMaskProgram.setUniformStartPosition(centerX, centerY)

                cropMaskProgram.setUniformImage(image)
                cropMaskProgram.blitToViewPort()
            }
        }

        maskPos.recycle()

        // The same frame buffer instance is returned on every call, so the next render overwrites
        // its contents.
        return frameBufferTexture
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }
}
