/*
 * Renders one requested region by drawing the source image into a recording framebuffer, then
 * drawing each layer of the layer list on top of it with premultiplied-alpha blending. Two
 * framebuffer textures take turns: the one at currentBufferIndex is the one being recorded. When a
 * layer asks for a backdrop, the current contents are copied into the other buffer, which keeps
 * recording while the old buffer is handed to the layer. The layer list is read under its read
 * lock, and a layer failure or exception marks the output as incomplete instead of aborting the
 * call.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.ShapeVertices
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxLayerCombineOperation : RoxGlOperation() {


    init {
        // Caching is off for this operation, so every request redraws the image and all layers.
        canCache = false
    }

    override val estimatedMemoryConsumptionFactor = 1f

    private val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }
    private val listSettings: LayerListSettings by lazy {
        stateHandler.getStateModel(LayerListSettings::class.java)
    }
    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }

    /**
     * Ping-pong pair of framebuffers; nearest filtering with clamped edges means copying or
     * sampling a backdrop does not blend neighbouring pixels.
     */
    private val bufferTexture: List<GlTexture> by SetupInit {
        ArrayList<GlTexture>(BUFFER_COUNT).apply {
            repeat(BUFFER_COUNT) {
                add(GlFrameBufferTexture().apply {
                    setFilterAndWrap(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE)
                })
            }
        }
    }
    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit {
        GlProgramShapeDraw()
    }
    private val glScissor: GlClearScissor by SetupInit {
        GlClearScissor()
    }
    private val imageShape: GlRect by SetupInit {
        GlRect(ShapeVertices.FLIPPED, false)
    }
    /**
     * Full-viewport quad in clip space whose texture coordinates run from 0 to 6, so with the
     * repeat wrap of transparentIdentityTexture the pattern is tiled six times along each axis.
     */
    private val stageShape: GlRect by SetupInit {
        GlRect(
            floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f),
            floatArrayOf(0f, 0f, 0f, 6f, 6f, 0f, 6f, 6f),
            true
        )
    }
    private val transparentIdentityTexture: GlImageTexture by SetupInit {
        GlImageTexture().apply {
            setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_REPEAT)
            setBitmap(ImageSource.create(R.drawable.imgly_transparent_identity).bitmap!!)
        }
    }

    /**
     * Index of the buffer currently recording; it persists between doOperation calls and
     * alternates 0, 1, 0 as backdrops are taken.
     */
    private var currentBufferIndex: Int = 0

    /**
     * Stops recording, advances to the next buffer, copies the finished content into it and
     * resumes recording there, then returns the previous buffer as a snapshot. Example: with index
     * 0, buffer 0 is returned and buffer 1, now holding the same pixels, receives the following
     * draws.
     */
    private fun getAndSwapBackdrop(): GlFrameBufferTexture {
        val lastBuffer = bufferTexture[currentBufferIndex] as GlFrameBufferTexture
        currentBufferIndex = (currentBufferIndex + 1) % bufferTexture.size
        val thisBuffer = bufferTexture[currentBufferIndex] as GlFrameBufferTexture

        lastBuffer.stopRecord()
        thisBuffer.copyFrom(lastBuffer)
        thisBuffer.startRecord()

        return lastBuffer
    }

    /**
     * Swaps only when the layer needs a backdrop, so other layers avoid the copy.
     */
    private fun getBackdrop(layer: GlBackdropLayer): GlFrameBufferTexture? {
        return if (layer.needBackdrop()) {
            getAndSwapBackdrop()
        } else null
    }

    override fun doOperation(requested: Requested): GlTexture {
        val imageTransformation = transformSettings.obtainImageTransformation()

        val previewMode = requested.isPreviewMode

        // Crop-border clipping and frame crop apply only in preview; canvas modes 16 and 32 are
        // checked as flags on the show state.
        val doCropBorder = previewMode && !showState.hasCanvasMode(16)
        val doFrameCrop = previewMode && showState.hasCanvasMode(32)

        // Whichever buffer was current after the last call starts this frame, resized to the
        // requested output size.
        val combineBuffer = bufferTexture[currentBufferIndex] as GlFrameBufferTexture
        combineBuffer.changeSize(requested.width, requested.height)

        combineBuffer.startRecord(true)

        // Drawn once the cleared buffer records, so the pattern stays under the image.
        if (previewMode && showState.imageHasTransparencySupport()) {
            stageShape.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(transparentIdentityTexture)
            stageShape.draw()
            stageShape.disable()
        }

        RecyclerMark.obtain().also { mark ->
            val invTransform = imageTransformation.obtainInvertedIn(mark)

            val borderRect: MultiRect
            val imageRect: MultiRect
            // With a crop border, the crop rect, which is in the same space as requested.region,
            // is mapped back through the inverse transformation so that imageRect is in source
            // image coordinates. Otherwise the whole image rect is used for both.
            if (doCropBorder) {
                borderRect = transformSettings.getCropRect(MultiRect.obtainIn(mark))
                imageRect = MultiRect.obtainIn(mark, borderRect).mapRectWith(invTransform)
            } else {
                borderRect = showState.imageRectF
                imageRect = showState.imageRectF
            }

            // Requested region mapped into image space, clipped to imageRect and rounded outward
            // to whole pixels, so only the needed part of the source is requested.
            val requestedImageRect = MultiRect.obtainIn(mark, requested.region).apply {
                mapRectWith(invTransform)
                intersect(imageRect)
                roundOut()
            }

            // The temporary request is recycled right after the texture is obtained.
            val requestedTexture = Request.generateSourceRequest(requested).also {
                it.region = requestedImageRect
            }.let { request ->
                requestSourceAsTexture(request).also { request.recycle() }
            }

            if (doCropBorder) {
                // Scissor limits the image draw to the crop border, positioned relative to the
                // requested region.
                glScissor.setClipRect(borderRect, requested.region)
                glScissor.enable()
            }

            imageShape.setShape(
                requestedImageRect,
                imageTransformation,
                requested.region
            )
            imageShape.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(requestedTexture)
            imageShape.draw()
            imageShape.disable()
            if (doCropBorder) glScissor.disable()
        }.recycle()

        // Premultiplied-alpha source-over blending for the layers drawn below.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        var success = true

        listSettings.acquireLayerReadLock()
        try {
            val layerSettingsList: List<AbsLayerSettings> = listSettings.layerSettingsList
            try {
                Request.generateSourceRequest(requested).also {
                    it.transformation = imageTransformation
                }.also { request ->
                    for (item in layerSettingsList) {
                        // After the first failure the remaining layers are skipped, but the loop
                        // still resets the blend function.
                        if (success) {
                            item.layer.run {

                                // Crop-relative layers are skipped during frame crop preview and
                                // count as drawn; layers of any other type also count as success.
                                when {
                                    (isRelativeToCrop && doFrameCrop) -> true
                                    (this is GlLayer) -> glDrawLayer(request)
                                    (this is GlBackdropLayer) -> glDrawLayer(
                                        request,
                                        this@RoxLayerCombineOperation.getBackdrop(this)
                                    )
                                    else -> true
                                }

                            }.also {
                                success = it
                            }
                        }

                        // Reset after every layer so that each layer starts with the same blend
                        // function, whatever the previous one set.
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                    }
                }
            } catch (exception: Exception) {
                // An exception stops the loop and marks the result incomplete instead of
                // propagating.
                success = false
            }
        } finally {
            // The lock is released even if drawing throws.
            listSettings.releaseLayerReadLock()
        }
        imageTransformation.recycle()

        if (!success) {
            flagAsIncomplete()
        }

        // currentBufferIndex may have moved during backdrop swaps, so the buffer still recording,
        // not necessarily combineBuffer, holds the final frame.
        return bufferTexture[currentBufferIndex].also {
            (it as GlFrameBufferTexture).stopRecord()
        }

    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    companion object {
        private const val BUFFER_COUNT = 2
    }
}
