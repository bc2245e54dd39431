/*
 * Draws a brush painting into OpenGL textures a bit at a time and composites the result over the
 * image. Each paint chunk is first drawn into a chunk buffer and then blended into a persistent
 * frame buffer. A per-frame point budget spreads long strokes over several render passes. When the
 * frame buffer has to be rebuilt, it is restored from the newest bitmap cached for a chunk, and
 * drawing resumes after that chunk. Touch events add points to the painting, and painting
 * callbacks either request a render or mark the frame buffer for a rebuild; glSetup fails until
 * setImageRect has supplied a non-empty rect.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import android.opengl.GLES20
import android.view.MotionEvent
import android.widget.Toast
import ly.img.android.ContextHolder
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlScissor
import ly.img.android.opengl.canvas.StageShape
import ly.img.android.opengl.textures.BitmapTexture
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.brush.BrushHistoryCache
import ly.img.android.pesdk.backend.brush.R
import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.render.programs.GlProgramShapeDraw

/**
 * This layer can draw all brushes.
 */
open class PaintGlLayer(
        stateHandler: StateHandler,
        private val brushSettings: BrushSettings
) : GlLayer(stateHandler), Painting.Callback {

    /** The working painting. */
    protected val painting: Painting
        get() = brushSettings.painting
    /** The texture the current chunk is drawn into before it is copied to the frame buffer. */
    private lateinit var chunkBufferTexture: GlFrameBufferTexture
    /**
     * Holds every chunk merged so far; it is rebuilt from scratch or from a cached bitmap whenever
     * clearFrameBuffer is set.
     */
    private lateinit var frameBufferTexture: GlFrameBufferTexture
    private val transformSettingsDelegate: StateObservable<*> by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    /** The drawer to draw paint chunks in opengl */
    private lateinit var paintChunkDrawer: PaintChunkDrawer

    /** Is the view valid and ready to deal with events */
    protected var isAvailable: Boolean = false
    /**
     * Set when a checkpoint arrives without memory to draw; it stays set until a later checkpoint
     * succeeds.
     */
    protected var ignoreEvents: Boolean = false
    /**
     * True from the checkpoint that starts a stroke until its ACTION_UP; points arriving outside
     * that span are dropped.
     */
    protected var isValidEventChain: Boolean = false

    private lateinit var shapeDrawProgram: GlProgramShapeDraw
    private lateinit var imageShape: GlRect
    private lateinit var stageShape: StageShape

    /**
     * Upload target for a cached bitmap while the frame buffer is being restored.
     */
    private lateinit var cacheDrawTexture: BitmapTexture
    private var imageRectWidthOverhang: Int = 0

    /**
     * Points drawn since the last cache save; a bitmap is only saved once this reaches the
     * per-frame budget.
     */
    private var pointDrawCountSinceLastCache: Int = 0
    /**
     * Index of the last chunk that existed when the layer was created, or -1 for an empty list;
     * onDrawLayer compares the already incremented chunk index against it before choosing a chunk
     * to cache.
     */
    private var firstSaveStateChunkId: Int = 0

    /**
     * The list is locked so that its size is read consistently.
     */
    init {
        painting.paintChunks.lock().also {
            firstSaveStateChunkId = it.size() - 1
        }
        painting.paintChunks.unlock()
    }

    override val isRelativeToCrop: Boolean = false
    /** The current image rect. */
    private val imageRect = RectRecycler.obtain(0, 0, 0, 0)

    /** true if the render pass needs to clear the buffer canvas. */
    private var clearFrameBuffer = true

    /** A scissor object for the use in the gl drawing steps. */
    private lateinit var glDrawScissor: GlScissor
    /** The scissor object that manages scissor stack position of the real on screen scissor. */
    private lateinit var glDisplayScissor: GlScissor

    /** The content edit posision context buffer reference */
    private lateinit var relativeImageContext: RelativeContext

    /** The buffer edit posision context buffer reference */
    private lateinit var relativeBufferContext: RelativeContext

    /** The point allocation array be aware that it is not multi threaded safe */
    private val pointAllocation = floatArrayOf(0f, 0f)

    /** Holds the index of the last drawed paint chunk. */
    private var lastDrawnChunkIndex: Int = 0

    /**
     * Drawing progress inside the current chunk, as returned by drawGl; 0 means the chunk starts
     * fresh and its buffer is cleared.
     */
    private var lastDrawnChunkLength: Float = 0f

    /** All paint layers are equal to each other. */
    override fun equals(other: Any?): Boolean {
        return other != null && PaintGlLayer::class.java == other.javaClass
    }

    /**
     * The setup point for all gl based stuff.
     *
     * @return true if the setup successes and isAvailable should be true
     */
    override fun glSetup(): Boolean {
        // Without an image rect the textures would have no size, so setup is refused and
        // isAvailable stays false.
        if (imageRect.isEmpty) {
            return false
        }

        clearFrameBuffer = true
        lastDrawnChunkIndex = 0

        glDrawScissor = GlScissor()
        glDisplayScissor = GlScissor()

        shapeDrawProgram = GlProgramShapeDraw()

        cacheDrawTexture = BitmapTexture().apply {
            setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }

        // The buffer textures are padded to a width that is a multiple of 8
        imageRectWidthOverhang = imageRect.width().let {
            // Worked example: width 1001 gives 1001 % 8 = 1 and (8 - 1) % 8 = 7, so the overhang
            // is 7 and the buffer is 1008 wide; width 1000 gives (8 - 0) % 8 = 0, so there is no
            // overhang.
            it + (8 - it % 8) % 8 - imageRect.width()
        }

        frameBufferTexture = GlFrameBufferTexture(imageRect.width() + imageRectWidthOverhang, imageRect.height()).apply {
            setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }

        chunkBufferTexture = GlFrameBufferTexture(imageRect.width() + imageRectWidthOverhang, imageRect.height()).apply {
            setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }

        // Ratio of padded width to real width, for example 1008 / 1001 ≈ 1.007.
        val widthScale = imageRect.width().let {
            (it + (8 - it % 8) % 8).toFloat() / imageRect.width()
        }
        val destination = floatArrayOf(
                0f, 1f,
                0f, 0f,
                1f, 1f,
                1f, 0f
        )
        StageShape.mapToVertexCoordinates(destination, 1f, 1f)
        // Maps relative x = widthScale, rather than 1, to the right edge and flips y. Relative x =
        // 1 therefore lands at the real image edge inside the padded buffer. The matrix lives in
        // the companion object, so each glSetup overwrites it for all instances.
        mapCordsToOpenGlMatrix.setToCordsMapping(
                floatArrayOf(
                        0f, 0f,
                        0f, 1f,
                        widthScale, 0f,
                        widthScale, 1f
                ),
                destination
        )
        paintChunkDrawer = PaintChunkDrawer().also {
            it.setupForGl()
        }

        imageShape = GlRect(false)
        stageShape = StageShape(true)
        isAvailable = true
        return true
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        // Registration here is paired with removal in onDetachedFromUI, so callbacks only arrive
        // while the layer is attached.
        painting.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        painting.removeCallback(this)
        super.onDetachedFromUI(stateHandler)
    }

    override fun onDrawLayer(requested: Requested) {
        glDrawScissor.enable()
        // The lock is held for the whole pass so that chunk indices stay valid; the outer finally
        // releases it.
        val chunkList = painting.paintChunks.lock()

        var hasUnfinishedChunk = false
        var unfinishedChunk: PaintChunk? = null
        try {
            if (clearFrameBuffer) {
                lastDrawnChunkLength = 0f
                frameBufferTexture.startRecord(true)
                try {
                    // The index is kept within the current list size before the backward search
                    // for a cached bitmap.
                    lastDrawnChunkIndex = lastDrawnChunkIndex.butMax(chunkList.size() - 1)

                    // Restore the frame buffer from the newest cached chunk
                    while (lastDrawnChunkIndex > 0) {
                        // Searches backwards for the first chunk that has a cache, draws that
                        // bitmap and resumes after it. Example: with a cache only at index 2 and a
                        // start index of 4, indices 4 and 3 miss, then 2 hits, and drawing resumes
                        // at 3. Index 0 is never looked up, so with no cache every chunk is
                        // redrawn into the cleared buffer.
                        val cache = BrushHistoryCache.getCache(chunkList[lastDrawnChunkIndex])
                        if (cache == null) {
                            lastDrawnChunkIndex--
                        } else {
                            stageShape.enable(shapeDrawProgram)
                            cacheDrawTexture.setBitmap(cache)

                            shapeDrawProgram.setUniformImage(cacheDrawTexture)
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                            stageShape.disable()
                            lastDrawnChunkIndex++
                            break
                        }
                    }
                    // Keeps the index non-negative, for example when the list is empty and size -
                    // 1 is -1.
                    lastDrawnChunkIndex = lastDrawnChunkIndex.butMin(0)
                    // Only reached without an exception, so a failed restore is tried again on the
                    // next pass.
                    clearFrameBuffer = false
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBufferTexture.stopRecord()
                }
            }

            // drawGl lowers this count as it draws, so MAX_POINTS_DRAWN_PER_FRAME minus the
            // remaining value is the number of points drawn.
            val pointsLimit = limitDrawPoints
            pointsLimit[0] = MAX_POINTS_DRAWN_PER_FRAME
            while (lastDrawnChunkIndex < chunkList.size()) {
                val chunk = chunkList[lastDrawnChunkIndex]
                paintChunkDrawer.setChunk(chunk, relativeBufferContext)
                // The buffer is cleared only for a fresh chunk, so a chunk cut off in an earlier
                // pass keeps its pixels.
                chunkBufferTexture.startRecord(lastDrawnChunkLength == 0f)
                lastDrawnChunkLength = paintChunkDrawer.drawGl(mapCordsToOpenGlMatrix, lastDrawnChunkLength, pointsLimit)

                // Stops when the budget has gone negative or at the last chunk. The last chunk
                // stays in the chunk buffer and is overlaid instead of merged, so it can keep
                // growing as points arrive.
                if (pointsLimit[0] < 0 || lastDrawnChunkIndex >= chunkList.size() - 1) {
                    pointDrawCountSinceLastCache += MAX_POINTS_DRAWN_PER_FRAME - pointsLimit[0]
                    chunkBufferTexture.stopRecord()

                    // Render again while the point limit cuts off the current chunk
                    hasUnfinishedChunk = pointsLimit[0] < 0
                    break
                }

                // The chunk is complete, so the next chunk starts at length 0 with a cleared chunk
                // buffer.
                lastDrawnChunkLength = 0f
                lastDrawnChunkIndex++

                pointDrawCountSinceLastCache += MAX_POINTS_DRAWN_PER_FRAME - pointsLimit[0]
                chunkBufferTexture.stopRecord()
                // false keeps the existing content, so the chunk is blended over the chunks
                // already merged.
                frameBufferTexture.startRecord(false)
                try {
                    stageShape.enable(paintChunkDrawer.getChunkDrawGlProgram(chunkBufferTexture))
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    stageShape.disable()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBufferTexture.stopRecord()
                }

                // Only chunks from the first save state on are cached
                unfinishedChunk = if (lastDrawnChunkIndex >= firstSaveStateChunkId) chunk else null
            }

            // Limits caching: with the default budget of 5000, a snapshot is saved only after at
            // least 5000 points have been drawn since the last save.
            if (pointDrawCountSinceLastCache < MAX_POINTS_DRAWN_PER_FRAME) {
                unfinishedChunk = null
            }

            // Widening the rect by the overhang makes the padded texture's extra columns map past
            // the image, so pixels stay at a 1:1 scale.
            val drawRect = MultiRect.obtain(imageRect)
            drawRect.right = drawRect.right + imageRectWidthOverhang
            imageShape.setShape(drawRect, requested.transformation, requested.region)
            drawRect.recycle()

            // The display scissor clips to the fit rect, which hides the padding columns.
            val ft = transformSettings.obtainFitRect(requested.transformation)
            glDisplayScissor.set(ft, requested.region)
            ft.recycle()
            glDisplayScissor.enable()
            imageShape.enable(shapeDrawProgram)

            shapeDrawProgram.setUniformImage(frameBufferTexture)
            imageShape.draw()
            imageShape.disable()

            // A non-zero length means a chunk sits only in the chunk buffer, so it is drawn on top
            // of the frame buffer.
            if (lastDrawnChunkLength != 0f) {
                imageShape.enable(paintChunkDrawer.getChunkDrawGlProgram(chunkBufferTexture))
                imageShape.draw()
                imageShape.disable()
            }

            glDisplayScissor.disable()

            // This runs before the unlock, while the chunk and frame buffer still match.
            cacheChunk(unfinishedChunk)
        } finally {
            chunkList.unlock()
        }

        if (hasUnfinishedChunk) {
            // Schedules another pass to continue the chunk that was cut off by the point budget.
            render()
        }
        glDrawScissor.disable()
    }

    /**
     * Saves a frame buffer snapshot keyed by the chunk; the point counter is reset only when a
     * chunk is given.
     */
    private fun cacheChunk(chunk: PaintChunk?) {
        if (chunk != null && hasMemoryToDraw()) {
            if (!BrushHistoryCache.hasCache(chunk)) {
                BrushHistoryCache.saveCacheAsync(chunk, frameBufferTexture.readBitmap(null))
            }

            pointDrawCountSinceLastCache = 0
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        if (!brushSettings.isInEditMode) {
            return
        }

        // A checkpoint starts a new stroke and first discards any unfinished chunk.
        if (event.isCheckpoint) {
            if (!hasMemoryToDraw()) {
                if (!ignoreEvents) {
                    // The warning is shown once, then suppressed through ignoreEvents until a
                    // later checkpoint succeeds.
                    Toast.makeText(ContextHolder.getAppContext(), R.string.pesdk_brush_text_bufferOverflowWarning, Toast.LENGTH_SHORT).show()
                    ignoreEvents = true
                }
                return
            }
            ignoreEvents = false

            painting.removeUnfinishedChunk()
            painting.startPaintChunk(brushSettings.getBrush())
            isValidEventChain = true
        }
        if (ignoreEvents || !isValidEventChain) {
            return
        }

        val position = event.getInterpolatedPosition(pointAllocation)

        // Screen coordinates are converted into coordinates relative to the image rect before
        // being stored.
        val relativePosition = relativeImageContext.toRelative(position)

        painting.addPoint(relativePosition)

        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // ACTION_UP ends the event chain whether or not finalizing succeeds.
            if (painting.finalizePaintChunk()) {
                paintingChunkFinished()
            }
            isValidEventChain = false
        }

        render()
    }

    /**
     * Drops an unfinished chunk and runs the list-changed check, which may force a rebuild.
     */
    fun onTouchEnd() {
        if (painting.removeUnfinishedChunk()) {
            paintingChunkListChanged(painting)
        }
    }

    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    override fun paintingHasChanged(painting: Painting) {
        render()
    }

    override fun paintingChunkCreate(painting: Painting, newChunk: PaintChunk) {
        render()
    }

    override fun paintingChunkDestroy(painting: Painting, removedChunk: PaintChunk) {
        // A removed chunk may already be merged into the frame buffer, so the frame buffer is
        // rebuilt.
        clearFrameBuffer = true
        render()
    }

    fun paintingChunkFinished() {
        render()
    }

    override fun paintingChunkListChanged(painting: Painting) {
        val list = painting.paintChunks
        list.lock()
        val size = try {
            list.size()
        } finally {
            list.unlock()
        }
        // Already drawn chunks were removed, so the frame buffer is stale. Example:
        // lastDrawnChunkIndex 5 with size 4 forces a rebuild.
        if (size <= lastDrawnChunkIndex) {
            clearFrameBuffer = true
        }
        render()
    }

    private fun hasMemoryToDraw(): Boolean {
        return true
    }

    /**
     * @param rect the new image rect
     */
    override fun setImageRect(rect: Rect) {
        // Both contexts are rebuilt for every rect: the image context converts touch positions and
        // the buffer context is passed to the drawer.
        relativeImageContext = RelativeContext(rect)
        relativeBufferContext = RelativeContext(rect)
        this.imageRect.set(rect)
        render()
    }

    /**
     * A single-element array lets drawGl update the budget in place.
     */
    private val limitDrawPoints = IntArray(1, { MAX_POINTS_DRAWN_PER_FRAME })
    private val transformSettings get() = transformSettingsDelegate as TransformSettings

    companion object {
        /**
         * A mutable global budget that applies to every instance.
         */
        var MAX_POINTS_DRAWN_PER_FRAME = 5000
        private val mapCordsToOpenGlMatrix = Transformation.permanent()
    }
}
