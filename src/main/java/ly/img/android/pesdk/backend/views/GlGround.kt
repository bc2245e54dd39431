/*
 * Shows the edited image on an OpenGL surface and turns touches into canvas zoom, pan, layer
 * selection or layer input. Touches are mapped into image space through the inverted
 * uiSafeTransformation. onTouchEvent(TransformedMotionEvent) then uses the canvas mode flags and
 * the pointer count to decide whether to change the world transformation or forward the event to
 * the active layer. After glSetup builds a RoxOperator, each draw copies uiSafeTransformation into
 * glSafeTransformation and renders the preview or, after startExport, the export steps. Layers get
 * attach, detach and size events under the layer read lock, and renderOffscreen takes a bitmap
 * from the render path through shared volatile flags.
 */
package ly.img.android.pesdk.backend.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.MotionEvent
import java.util.Objects
import ly.img.android.ResourceArrays
import ly.img.android.ResourceIds
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * This surface view is the base frame to fit the image to the viewport and handle zoom and pan.
 */
open class GlGround @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImgLyUISurfaceView(context, attrs, defStyleAttr), RoxOperator.Callback {
    init {
        id = ResourceIds.glGroundView
    }
    /**
     * Fetched in onAttachedToUI; the pan and zoom path dereferences it with !!, so touches need
     * the view to be attached first.
     */
    private var transformSettings: TransformSettings? = null
    /**
     * Set once a touch has been forwarded to a layer, so that a later click, pan or zoom, or a
     * release while events are ignored, reports the layer event as canceled.
     */
    private var layerHasReceivedMotionEvent: Boolean = false
    private var isInPanAction: Boolean = false
    private var isInZoomAction: Boolean = false
    private var zoomOffsetX: Float = 0f
    private var zoomOffsetY: Float = 0f
    /**
     * Captured at the gesture checkpoint; each later move applies its difference to these values,
     * not to the previous result.
     */
    private var startZoomOffsetX: Float = 0f
    private var startZoomOffsetY: Float = 0f
    /**
     * Kept between gestures and clamped to 1..MAX_ZOOM; it multiplies the fit-to-stage scale
     * rather than replacing it.
     */
    private var zoomScale: Float = 1f
    private var startZoomScale: Float = 0f
    /**
     * Its inverse maps view touches into image space.
     */
    protected var uiSafeTransformation: Transformation = Transformation.permanent()
    /**
     * Set from uiSafeTransformation at the start of every onDrawLayer, so a frame and
     * renderOffscreenFromGlMainThread see the same values even if the UI copy changes in between.
     */
    protected var glSafeTransformation: Transformation = Transformation.permanent()

    private var layerListSettings: LayerListSettings? = null
    private var editorSaveState: EditorSaveState? = null
    /**
     * True after startExport; it allows background rendering and makes onDrawLayer render export
     * output instead of the preview.
     */
    private var whileDrawExport: Boolean = false

    protected fun onPauseEvent2() {
        onPauseEvent()
    }

    protected fun onResumeEvent2() {
        onResumeEvent()
    }

    private val onImageCenterPos = FloatArray(2)
    private val onScreenCenterPos = FloatArray(2)

    @Suppress("ProperNaming")
    fun onTouchEvent(event: TransformedMotionEvent): Boolean {
        val touchEvent = event
        // Canvas mode flags: 1 pan, 2 zoom, 4 click selection, 8 double tap
        val panFree = showState.hasCanvasMode(1)
        val panMode = panFree && touchEvent.pointerCount == 1
        val zoomMode = (showState.hasCanvasMode(2)
                && touchEvent.pointerCount == 2)

        // While a pan or zoom is in progress, events that are neither pan nor zoom are ignored
        // until release.
        val touchEventHandling = isInZoomAction || isInPanAction

        val clicked = showState.hasCanvasMode(4) && touchEvent.hasClicked()
        val doubleTapped = showState.hasCanvasMode(8) && touchEvent.hasDoubleTapped()

        // Filter / preprocess touch events.
        // And call touch start / end events.
        if (!touchEventHandling || zoomMode || panMode) {
            isInPanAction = panMode
            isInZoomAction = zoomMode

            // A double tap takes precedence over a click; only one branch runs per event.
            if(doubleTapped) {
                showState.notifyLayerDoubleTapped()
            } else if (clicked) {
                if(layerHasReceivedMotionEvent) {
                    layerHasReceivedMotionEvent = false
                    showState.notifyCanceledLayerEvent()
                }
                var selectedLayerState: AbsLayerSettings? = null
                layerListSettings?.apply {
                    acquireLayerReadLock()
                    try {
                        // The topmost layer that responds to the click is selected
                        for (index in layerSettingsList.size - 1 downTo 0) {
                            val layerSettings = layerSettingsList[index]
                            if (layerSettings.layer.doRespondOnClick(touchEvent)) {
                                selectedLayerState = layerSettings
                                break
                            }
                        }
                    } finally {
                        releaseLayerReadLock()
                    }
                }
                // Null when no layer responded, so a click on empty canvas passes null to
                // setSelected.
                layerListSettings!!.setSelected(selectedLayerState)
            } else if (panMode || zoomMode) {
                if(layerHasReceivedMotionEvent) {
                    layerHasReceivedMotionEvent = false
                    showState.notifyCanceledLayerEvent()
                }
                // The checkpoint event starts a gesture and only records the current zoom state.
                if (touchEvent.isCheckpoint) {
                    startZoomOffsetX = zoomOffsetX
                    startZoomOffsetY = zoomOffsetY
                    startZoomScale = zoomScale
                } else {
                    val diffEvent = touchEvent.obtainTransformDifference()
                    val screenDiffEvent = touchEvent.screenEvent.obtainTransformDifference()

                    val stage = showState.getVisibleStage(MultiRect.obtain())

                    val transformSettings = transformSettings!!
                    val cropRect = transformSettings.obtainCropRect()

                    // Example: start scale 1 and a pinch scale of 2 give zoomScale 2; with stage
                    // 1000x800 and crop 2000x1000, rawScale = min(0.5, 0.8) = 0.5, so scale = 1.0.
                    zoomScale = MathUtils.clamp(startZoomScale * screenDiffEvent.scale, 1f, MAX_ZOOM)
                    // rawScale fits the crop rectangle into the stage; the 0.001 lower bound keeps
                    // scale above zero.
                    val rawScale = maxOf(0.001f,
                            minOf(stage.width() / cropRect.width(), stage.height() / cropRect.height()))
                    val scale = zoomScale * rawScale

                    // Half of the scaled crop's overflow past the stage bounds the offset: in the
                    // example, border = (2000 - 1000) / 2 = 500 and borderBottom = (1000 - 800) /
                    // 2 = 100, both passed through butMin(0f).
                    val border = ((cropRect.width() * scale - stage.width()) / 2).butMin(0f)
                    val borderBottom = ((cropRect.height() * scale - stage.height()) / 2).butMin(0f)

                    // Moving a finger right lowers the offset, and because onScreenCenterPos
                    // subtracts it, the image then shifts right on screen.
                    zoomOffsetX = MathUtils.clamp(startZoomOffsetX - screenDiffEvent.xDiff, -border, border)
                    zoomOffsetY = MathUtils.clamp(startZoomOffsetY - screenDiffEvent.yDiff, -borderBottom, borderBottom)

                    onImageCenterPos[0] = cropRect.centerX()
                    onImageCenterPos[1] = cropRect.centerY()

                    onScreenCenterPos[0] = stage.centerX() - zoomOffsetX
                    onScreenCenterPos[1] = stage.centerY() - zoomOffsetY

                    // The crop center is pinned to the offset stage center at the combined scale.
                    showState.setTransformation(scale, onImageCenterPos, onScreenCenterPos)

                    diffEvent.recycle()
                    cropRect.recycle()
                    stage.recycle()
                }
            } else {
                // Neither click, double tap, pan nor zoom: the touch goes to the active layer,
                // wrapped in touch start and end notifications.
                if (touchEvent.isCheckpoint) {
                    // Notify the first touch
                    showState.notifyLayerTouchStart()

                }
                // Forward TouchEvent to the selected layer
                layerListSettings!!.active?.layer?.let {
                    layerHasReceivedMotionEvent = true
                    it.onMotionEvent(touchEvent)
                }
                if (touchEvent.isRelease) {
                    showState.notifyLayerTouchEnd()
                }
            }
        } else {
            // For an ignored gesture only the release acts: it ends layer input and clears the pan
            // or zoom state.
            if (touchEvent.isRelease) {
                // Cancel Layer Action
                if(layerHasReceivedMotionEvent) {
                    layerHasReceivedMotionEvent = false
                    showState.notifyCanceledLayerEvent()
                }
                // Notify the last touch event
                showState.notifyLayerTouchEnd()
                isInPanAction = false
                isInZoomAction = false
            }
        }
        // Every release clears the gesture state, whichever branch handled it, so the next touch
        // starts fresh.
        if (touchEvent.isRelease) {
            layerHasReceivedMotionEvent = false
            isInPanAction = false
            isInZoomAction = false
        }

        return true
    }

    /**
     * Takes the show state's current world transformation into uiSafeTransformation, recycles the
     * obtained object and requests a redraw so the view follows the new zoom or pan.
     */
    fun onTransformationChanges(showState: EditorShowState) {
        // Update current UI Transformation
        val t = showState.obtainWorldTransformation()
        uiSafeTransformation.set(t)
        t.recycle()
        notifyRender()
    }

    /**
     * Background rendering is only allowed while exporting.
     */
    override fun getAllowBackgroundRender(): Boolean {
        return whileDrawExport
    }

    /**
     * Returns false until the stage has a size and the show state has an image rectangle. It then
     * builds the operator from the show state's preview operations and an export stack loaded from
     * a resource array.
     */
    override fun glSetup(): Boolean {
        if (stage.width() > 0 && stage.height() > 0 && showState.imageRect != null) {
            roxOperator = RoxOperator(Objects.requireNonNull(stateHandler)).apply {
                setOperations(*showState.roxOperationClasses)
                setExportOperations(*ResourceUtils.recursiveClassArrayLoad(ResourceArrays.imgly_operator_export_stack,
                        RoxOperation::class.java))
                setCallback(this@GlGround)
            }
            return true
        }
        return false
    }

    override fun onResultDirty() {
        notifyRender()
    }

    /**
     * Null until glSetup succeeds; onDrawLayer dereferences it with !!.
     */
    var roxOperator: RoxOperator? = null

    /**
     * The current stage on the Canvas
     */
    protected var stage: Rect = Rect()

    /**
     * The new color becomes the GL clear color in the next onDrawGl.
     */
    internal fun onSetBackgroundColor(layerListSettings: LayerListSettings) {
        backgroundColor = layerListSettings.backgroundColor
        notifyRender()
    }

    private var backgroundColor = floatArrayOf(0f, 0f, 0f, 1f)

    /**
     * Float.MIN_VALUE means unset; onSizeChanged stores the ratio from the first size only.
     */
    private var stageRatio: Float = Float.MIN_VALUE

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val uiOverlayDrawers = showState.uiOverlayDrawers
        for (i in 0 until uiOverlayDrawers.size) {
            uiOverlayDrawers[i].onDrawUI(canvas)
        }
    }

    /**
     * Turns off blending, dithering, culling, polygon offset and sample coverage before every
     * frame, then sets the clear color and draws.
     */
    override fun onDrawGl() {
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)

        GlCanvas.setClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])
        onDrawLayer()
    }

    fun onDrawLayer() {
        glSafeTransformation.set(uiSafeTransformation)
        // In export mode the test draw below is skipped, so a pending renderOffscreen request is
        // served only by a later preview draw.
        if (whileDrawExport) {
            roxOperator!!.render(false)
        } else {
            roxOperator!!.render(true)
            showState.glPreviewRendered()
            // Serves renderOffscreen: the bitmap is stored in the shared field that the waiting
            // thread polls.
            if (needTestDraw) {
                offscreenTestDrawResult = renderOffscreenFromGlMainThread()
            }
        }
    }

    fun previewForceRendering() {
        notifyRender()
    }

    /**
     * Skipped while detached unless the save state is in export mode, so an export can still
     * render without an attached view.
     */
    override fun render(preview: Boolean) {
        val saveExportFlag = editorSaveState
        if (isAttached || saveExportFlag?.isInExportMode == true) {
            super.render(preview)
        }
    }

    fun notifyRender() {
        render(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        stageRatio = if (stageRatio != Float.MIN_VALUE) stageRatio else w.toFloat() / h.toFloat()
        stage.set(0, 0, w, h)
        // Each layer receives the new stage width and height while the layer read lock is held.
        layerListSettings?.apply {
            acquireLayerReadLock()
            try {
                layerSettingsList.forEach { it.layer?.onSizeChanged(stage.width(), stage.height()) }
            } finally {
                releaseLayerReadLock()
            }
        }
    }

    protected fun updateStageOverlap() {
        // A scale below 1.01 counts as not zoomed, and the image is fitted to the stage again.
        if (showState.scale < 1.01f) {
            showState.fitImageToStage(true)
        }
    }

    override fun invalidate() {
        super.invalidate()
    }

    override fun postInvalidate() {
        super.postInvalidate()
    }

    /**
     * The state models are fetched before layers are attached, because onAttachLayer and touch
     * handling read them.
     */
    override fun onAttachedToUI(stateHandler: StateHandler?) {
        super.onAttachedToUI(stateHandler)
        showState.currentPreviewDisplay = this

        editorSaveState = stateHandler!!.getStateModel(EditorSaveState::class.java)
        layerListSettings = stateHandler.getStateModel(LayerListSettings::class.java)
        transformSettings = stateHandler.getStateModel(TransformSettings::class.java)

        // Init current UI Transformation
        val t = showState.obtainWorldTransformation()
        uiSafeTransformation.set(t)
        t.recycle()

        backgroundColor = stateHandler.getSettingsModel(LayerListSettings::class.java).backgroundColor
        layerListSettings?.apply {
            acquireLayerReadLock()
            try {
                layerSettingsList.forEach { it.layer.onAttached() }
            } finally {
                releaseLayerReadLock()
            }
        }
        // onAttachLayer then gives every layer whose onAttached returns true the current stage
        // size.
        onAttachLayer()
        notifyRender()
    }

    internal fun onAttachLayer() {
        // Does nothing until attached; a layer gets its stage size here only if its onAttached
        // returns true.
        if (isAttached) {
            layerListSettings?.apply {
                acquireLayerReadLock()
                try {
                    layerSettingsList.forEach {
                        it.layer.apply {
                            if (onAttached()) {
                                onSizeChanged(stage.width(), stage.height())
                            }
                        }
                    }
                } finally {
                    releaseLayerReadLock()
                }
            }
        }
    }

    /**
     * Layers are detached before the preview display reference is cleared from the show state.
     */
    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        layerListSettings?.apply {
            acquireLayerReadLock()
            try {
                layerSettingsList.forEach { it.layer.onDetached() }
            } finally {
                releaseLayerReadLock()
            }
        }

        showState.currentPreviewDisplay = null
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The inverted UI transformation maps view pixels to image coordinates; both pooled
        // objects are recycled after use.
        val trans = uiSafeTransformation.obtainInverted()
        val tEvent = TransformedMotionEvent.obtain(event, trans)
        trans.recycle()
        val ret = onTouchEvent(tEvent)
        tEvent.recycle()
        return ret
    }

    /**
     * Reads the screen operation's buffer into a bitmap: only the visible image region when
     * cropTestDraw is set, otherwise the whole buffer.
     */
    fun renderOffscreenFromGlMainThread(): Bitmap {
        val multiRect = MultiRect.obtain()
        val stage = showState.getVisibleImageRegion(glSafeTransformation, multiRect).obtainRounded()
        val x = stage.left
        // GL reads from a bottom-left origin, so the top-based rectangle is flipped: stage height
        // 800 and region bottom 700 give y = 100.
        val y = this.stage.height() - stage.bottom
        val w = stage.width()
        val h = stage.height()

        // Only the integer values are kept, so both rectangles can go back to the pool before
        // reading.
        RectRecycler.recycle(multiRect)
        RectRecycler.recycle(stage)
        val texture: GlFrameBufferTexture? = roxOperator?.getOperation(RoxScreenOperation::class.java)?.renderToBuffer()
        return if (cropTestDraw) {
            texture!!.readRegionBitmap(x, y, w, h)
        } else {
            texture!!.readBitmap()
        }
    }

    /**
     * Blocks the caller, polling every millisecond, until the draw started by notifyRender stores
     * a result in onDrawLayer. The first loop waits for a request that is still pending, including
     * one from another instance, since the flags are shared.
     */
    @Synchronized
    fun renderOffscreen(cropTestDraw: Boolean): Bitmap {

        while (needTestDraw) {
            try {
                Thread.sleep(1L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        offscreenTestDrawResult = null
        needTestDraw = true

        GlGround.cropTestDraw = cropTestDraw
        notifyRender()

        while (offscreenTestDrawResult == null) {
            try {
                Thread.sleep(1L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        // A mutable ARGB_8888 copy is returned, and then the shared fields are reset for the next
        // request.
        val bitmap = offscreenTestDrawResult!!.copy(Bitmap.Config.ARGB_8888, true)

        offscreenTestDrawResult = null
        needTestDraw = false

        return bitmap
    }

    companion object {
        /**
         * Upper bound of zoomScale, relative to the fit-to-stage scale.
         */
        public final var MAX_ZOOM = 30f

        /**
         * Shared by all instances and accessed from more than one thread, hence volatile.
         */
        @Volatile
        private var needTestDraw = false
        @Volatile
        private var cropTestDraw = false
        @Volatile
        private var offscreenTestDrawResult: Bitmap? = null
    }

    fun startExport() {
        // Switches rendering to export mode and renders its first step
        whileDrawExport = true
        notifyRender()
    }
}
