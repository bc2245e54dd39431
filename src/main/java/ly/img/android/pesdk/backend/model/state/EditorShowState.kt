package ly.img.android.pesdk.backend.model.state

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect

import java.lang.ref.WeakReference

import ly.img.android.f_2
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.constant.CanvasMode
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.views.GlGround
import ly.img.android.pesdk.backend.views.UIOverlayDrawer
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.ThreadUtils

class EditorShowState : ImglyState() {
    /**
     * Holds the current [GlGround] object that is currently in use to display the preview.
     * This value will be null if the ground is already gone or isn't created yet.
     */
    private var currentPreviewDisplayRef: WeakReference<GlGround?> = WeakReference(null)

    /**
     * [EditorShowState] Events
     */
    @ImglyEvents
    object Event {

        private const val CLASS = "EditorShowState"
        /**
         * Will be called wenn the preview rendered a image.
         */
        const val PREVIEW_RENDERED = "${CLASS}.PREVIEW_RENDERED"

        /**
         * Will be called when the [EditorShowState.PREVIEW_RENDERED] first time.
         */
        const val PREVIEW_IS_READY = "${CLASS}.PREVIEW_IS_READY"

        /**
         * Will be called when the preview size or position is changed.
         */
        const val CHANGE_SIZE = "${CLASS}.CHANGE_SIZE"

        /**
         * Will be called if the transformation of thew image on the preview ground is changed.
         */
        const val TRANSFORMATION = "${CLASS}.TRANSFORMATION"

        /**
         * Will be called if UI meses that a new Overlay has to be drawn.
         */
        const val UI_OVERLAY_INVALID = "${CLASS}.UI_OVERLAY_INVALID"

        /**
         * Will be called if the Crop rect of the image is known.
         */
        const val IMAGE_RECT = "${CLASS}.IMAGE_RECT"

        /**
         * Will be called if a layer event has been canceled.
         */
        const val CANCELED_LAYER_EVENT = "${CLASS}.CANCELED_LAYER_EVENT"

        /**
         * Will be called if the preview has to be rendered again.
         */
        const val PREVIEW_DIRTY = "${CLASS}.PREVIEW_DIRTY"

        /**
         * Will be called when the Preview ground is ready to be used.
         */
        const val IS_READY = "${CLASS}.IS_READY"

        /**
         * Edit mode event.
         */
        const val EDIT_MODE = "${CLASS}.EDIT_MODE"

        /**
         * Will be call if the [EditorShowState.canvasMode] has been changed.
         */
        const val CANVAS_MODE = "${CLASS}.CANVAS_MODE"

        /**
         * Will be call if the [EditorShowState.stageBottomCut] has been changed.
         */
        const val STAGE_OVERLAP = "${CLASS}.STAGE_OVERLAP"

        /**
         * Will be called if the UI will be paused.
         */
        const val PAUSE = "${CLASS}.PAUSE"

        /**
         * Will be called if the UI will be leave pause state.
         */
        const val RESUME = "${CLASS}.RESUME"

        /**
         * Will be called if the user takes his Finger on a layer.
         */
        const val LAYER_TOUCH_START = "${CLASS}.LAYER_TOUCH_START"

        /**
         * Will be called if the user release a layer.
         */
        const val LAYER_TOUCH_END = "${CLASS}.LAYER_TOUCH_END"

        /**
         * Will be called if the user double taps a layer.
         */
        const val LAYER_DOUBLE_TAPPED = "${CLASS}.LAYER_DOUBLE_TAPPED"

        /**
         * Will be called PESDK will be shutdown.
         */
        const val SHUTDOWN = "${CLASS}.SHUTDOWN"
    }

    /**
     * Returns true if [callReady] has been called.
     */
    var isReady: Boolean = false
        /**
         * Set only by callReady and never reset in this class.
         */
        private set

    /**
     * The last known image rect.
     */
    var imageRect: Rect = Rect(0, 0, 1, 1)
        private set

    /**
     * This will return the last known image rect as [MultiRect].
     */
    val imageRectF: MultiRect = MultiRect.permanent(0f, 0f, 1f, 1f)

    /**
     * Set only by invalidateImageRect, and true only when the image source is a PNG.
     */
    private var imageHasTransparency = false

    /**
     * The last known stage bounds.
     */
    val realStageRect = Rect()

    /**
     * Return true if the source image is a png.
     */
    fun imageHasTransparencySupport(): Boolean {
        return imageHasTransparency
    }

    private val visibleStageRect = Rect()

    /**
     * Every read fills the same visibleStageRect instance, so a value read earlier changes on the
     * next read.
     */
    private val visibleStage: Rect
        get() = getVisibleStage(visibleStageRect)


    /**
     * Will add [uiOverlayDrawer] to the end of the UI overlay drawer-list or move it there.
     */
    fun enableUiDrawback(uiOverlayDrawer: UIOverlayDrawer) {
        // Removing before adding moves an existing drawer to the end and never stores it twice.
        uiOverlayDrawers.remove(uiOverlayDrawer)
        uiOverlayDrawers.add(uiOverlayDrawer)
    }

    /**
     * Will remove [uiOverlayDrawer] from the UI overlay drawer-list.
     */
    fun disableUiDrawback(uiOverlayDrawer: UIOverlayDrawer) {
        uiOverlayDrawers.remove(uiOverlayDrawer)
    }

    /**
     * Dispatch [PREVIEW_DIRTY][Event.PREVIEW_DIRTY]
     */
    fun callPreviewDirty() {
        dispatchEvent(Event.PREVIEW_DIRTY)
    }

    /**
     * Dispatch [IS_READY][Event.IS_READY]
     */
    fun callReady() {
        isReady = true
        dispatchEvent(Event.IS_READY)
    }

    /**
     * The width of current known of known canvas size.
     */
    val stageWidth: Int
        get() = realStageRect.width()

    /**
     * The height of current known of known canvas size.
     */
    val stageHeight: Int
        get() = realStageRect.height()

    /**
     * The scale of the current canvas transformation.
     */
    var scale = 1f
        private set

    /**
     * The rotation of the image from the transform settings.
     */
    val rotation: Float
        get() = transformSettings.getRotation()

    private val transformSettings: TransformSettings by lazy { getStateModel(TransformSettings::class.java) }

    /**
     * CanvasMode flags that can be use to set various canvas modes. All modes can be
     * controlled with [setCanvasMode] or [canvasMode].
     *
     * @see .hasCanvasMode
     */
    @CanvasMode.Value
    var canvasMode = DEFAULT_CANVAS_MODE
        set(@CanvasMode.Value canvasMode) {
            // Any assignment dispatches CANVAS_MODE, even when the value is unchanged.
            field = canvasMode
            dispatchEvent(Event.CANVAS_MODE)
        }

    /**
     * Becomes true on the first glPreviewRendered call and is never reset here.
     */
    private var previewRendered = false

    /**
     * UI overlay drawer list.
     */
    val uiOverlayDrawers = ArrayList<UIOverlayDrawer>()


    /**
     * Sets the CanvasMode
     *
     * @see canvasMode
     */
    fun setCanvasMode(@CanvasMode.Value vararg canvasMode: Int) {
        // ORs all given flags together. An empty call sets the mode to 0.
        this.canvasMode = canvasMode.fold(0) { acc, it -> acc or it }
    }

    /**
     * Is this CanvasMode set
     *
     * @see .setCanvasMode
     */
    fun hasCanvasMode(@CanvasMode.Value canvasMode: Int): Boolean {
        // True only if every bit in canvasMode is set, so a value of 0 always returns true.
        return this.canvasMode and canvasMode == canvasMode
    }

    /**
     * Will set the Bottom part that can be occupied by the UI.
     */
    var stageBottomCut = -1
        set(bottomCut) {
            // Any assignment dispatches STAGE_OVERLAP, even when the value is unchanged.
            field = bottomCut
            dispatchEvent(Event.STAGE_OVERLAP)
        }

    private val onImageCenterPos = FloatArray(2)
    private val onScreenCenterPos = FloatArray(2)

    private val animationListener = TransformationAnimatorListener()

    private var canvasTransformation: Transformation? = null

    private fun updateCanvasTransformation(transformation: Transformation) {
        canvasTransformation = transformation
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * Will fit the image of crop region to fir on stage.
     */
    fun fitImageToStage(animated: Boolean) {
        val transformSettings = transformSettings
        val rect = MultiRect.obtain()
        // The obtained rect is recycled after the fit, so it must not be kept by callees.
        val cropRect = transformSettings.getCropRect(rect)

        fitImageToStage(cropRect, layerDownScaleFactor, animated)
        cropRect.recycle()
    }

    private var transformationAnimation: ValueAnimator? = null
    fun animateTransformation(
            startAfter: Int,
            duration: Int,
            scale: Float,
            sourcePos: FloatArray,
            destinationPos: FloatArray
            ) {
        // Cancelling fires onAnimationCancel, which sets isCanceled, so the old run's end callback
        // does not apply its target. The flag is cleared again below before the new run starts.
        transformationAnimation?.cancel()
        val from = Transformation.obtain(canvasTransformation)
        val to = Transformation.obtain()
        to.setTo(scale, 0f, false, sourcePos, destinationPos)

        // The animator is built only once and reused, so its update and end listeners are attached
        // only once. Later calls only swap the start and end values.
        var animation = transformationAnimation
        if (animation == null) {
            animation = ObjectAnimator.ofObject(Transformation.EVALUATOR, from, to)
            animation.addUpdateListener {
                updateCanvasTransformation(it.animatedValue as Transformation)
            }
            animation.addListener(animationListener)
            transformationAnimation = animation
        } else {
            animation.setObjectValues(from, to)
        }
        animationListener.isCanceled = false
        animationListener.scale = scale
        // The targets are copied because callers pass shared arrays (onImageCenterPos,
        // onScreenCenterPos) that may be overwritten before the animation ends.
        sourcePos.copyInto(animationListener.sourcePos)
        destinationPos.copyInto(animationListener.destinationPos)

        animation.startDelay = startAfter.toLong()
        animation.duration = duration.toLong()
        animation.start()
    }

    /**
     * Fits a image rect to the current known crop state of the image and the current visible stage.
     * This will will differ from the layout rect position.
     */
    fun fitImageToStage(cropRect: MultiRect, animate: Boolean) {
        fitImageToStage(cropRect, layerDownScaleFactor, animate)
    }

    /**
     * Fits a image rect to current visible stage.
     */
    fun fitImageToStage(cropRect: MultiRect, downScale: Float, animate: Boolean) {
        val stageRect = visibleStage
        // The scale is the smaller of the width and height ratios, so the whole crop fits inside
        // the visible stage. For a 1000x800 stage, a 2000x1000 crop and downScale 1 this gives
        // min(0.5, 0.8) = 0.5. The floor of 0.0001 keeps the scale above zero when the stage has
        // no size.
        val minScale = (Math.min(
                stageRect.width() / (cropRect.width() * downScale),
                stageRect.height() / (cropRect.height() * downScale)
                               )).coerceAtLeast(0.0001f)
        onImageCenterPos[0] = cropRect.centerX()
        onImageCenterPos[1] = cropRect.centerY()

        onScreenCenterPos[0] = stageRect.centerX().toFloat()
        onScreenCenterPos[1] = stageRect.centerY().toFloat()
        if (animate) {
            animateTransformation(200, 500, minScale, onImageCenterPos, onScreenCenterPos)
        } else {

            setTransformation(minScale, onImageCenterPos, onScreenCenterPos)
        }
    }

    /**
     * Will update the ImageRect.
     * The ImageRect define where the image that is rendered to the preview is located.
     */
    fun invalidateImageRect(loadState: LoadState) {
        // Skipped until the source size is known and the stage has been laid out. Otherwise the
        // fit below would divide by a zero-sized rect.
        if (!loadState.sourceSize.isZero && stageWidth > 0 && stageHeight > 0) {
            val imageSource = loadState.imageSource;
            imageHasTransparency = imageSource != null && (imageSource.imageFormat == ImageFileFormat.PNG);
            // A new Rect is assigned rather than mutated, so Rect references taken earlier keep
            // their old values.
            imageRect = Rect(0, 0, loadState.sourceSize.width, loadState.sourceSize.height)
            imageRectF.set(imageRect)
            dispatchEvent(Event.IMAGE_RECT)
            // The fit is posted to the main thread. IMAGE_RECT is therefore dispatched before the
            // image has been refitted.
            ThreadUtils.runOnMainThread {
                val cropRegion = getCropRegion(MultiRect.obtain())
                fitImageToStage(cropRegion, false)
                cropRegion.recycle()
            }
        }
    }

    /**
     * Call this from anything that changes the crop rectangle to reposition the image to fit the
     * stage.
     */
    fun invalidateCrop() {
        ThreadUtils.runOnMainThread {
            val cropRegion = getCropRegion(MultiRect.obtain())
            fitImageToStage(cropRegion, false)
            cropRegion.recycle()
        }
    }

    /**
     * Is true if [callReady] has been called and the preview has been rendered at least one time.
     */
    val isPreviewReady: Boolean
        get() = isReady && previewRendered


    /**
     * Will be called every time the preview has been rendered.
     */
    fun glPreviewRendered() {
        // The first render dispatches PREVIEW_IS_READY, which is separate from the IS_READY event
        // of callReady.
        if (!previewRendered) {
            previewRendered = true
            dispatchEvent(Event.PREVIEW_IS_READY)
        }

        dispatchEvent(Event.PREVIEW_RENDERED)
    }


    /**
     * Dispatch [CANCELED_LAYER_EVENT][Event.CANCELED_LAYER_EVENT]
     */
    fun notifyCanceledLayerEvent() {
        dispatchEvent(Event.CANCELED_LAYER_EVENT)
    }

    /**
     * Dispatch [LAYER_DOUBLE_TAPPED][Event.LAYER_DOUBLE_TAPPED]
     */
    fun notifyLayerDoubleTapped() {
        dispatchEvent(Event.LAYER_DOUBLE_TAPPED)
    }

    /**
     * Dispatch [LAYER_TOUCH_END][Event.LAYER_TOUCH_END]
     */
    fun notifyLayerTouchEnd() {
        dispatchEvent(Event.LAYER_TOUCH_END)
    }

    /**
     * Dispatch [LAYER_TOUCH_START][Event.LAYER_TOUCH_START]
     */
    fun notifyLayerTouchStart() {
        dispatchEvent(Event.LAYER_TOUCH_START)
    }

    /**
     * Dispatch [PAUSE][Event.PAUSE]
     */
    fun notifyOnPause() {
        dispatchEvent(Event.PAUSE)
    }

    /**
     * Dispatch [RESUME][Event.RESUME]
     */
    fun notifyOnResume() {
        dispatchEvent(Event.RESUME)
    }

    /**
     * Dispatch [SHUTDOWN][Event.SHUTDOWN]
     */
    fun notifyOnShutdown() {
        dispatchEvent(Event.SHUTDOWN)
    }

    var currentPreviewDisplay: GlGround?
        get() = currentPreviewDisplayRef.get()
        set(ground) {
            // A new WeakReference replaces the old one. Setting null clears it.
            currentPreviewDisplayRef = WeakReference(ground)
        }

    /**
     * Used internal to reset the viewTransformation when the image rotation has been changed.
     */
    fun onImageRotationChanged(settings: TransformSettings) {
        val rect = settings.obtainCropRect()
        fitImageToStage(rect, layerDownScaleFactor, false)
        rect.recycle()
    }

    /**
     * Set the bounds where to the stage will be rendered on.
     */
    fun setPreviewSize(x: Int, y: Int, width: Int, height: Int): EditorShowState {

        // Width and height are converted to right/bottom edges, so x and y shift the whole rect.
        realStageRect.set(x, y, x + width, y + height)
        dispatchEvent(Event.CHANGE_SIZE)
        return this
    }


    /**
     * Will be called to cvhange the current transformation.
     */
    fun setTransformation(zoom: Float, source: FloatArray, target: FloatArray) {
        // Stops any running animation so its later frames do not overwrite this transformation.
        // When called from onAnimationEnd, the final scale and target are written here.
        transformationAnimation?.cancel()
        this.scale = zoom
        // If canvasTransformation has not been created yet, only scale is stored, but
        // TRANSFORMATION is still dispatched.
        this.canvasTransformation?.setTo(zoom, 0f, false, source, target)
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * Dispatch [UI_OVERLAY_INVALID][Event.UI_OVERLAY_INVALID]
     */
    fun triggerUiOverlayRedraw() {
        dispatchEvent(Event.UI_OVERLAY_INVALID)
    }

    /**
     * Returns a copy of the canvas transformation
     */
    fun obtainCanvasTransformation(): Transformation {
        // Created on first use and then fitted to the current crop, so a caller never gets an
        // untransformed canvas.
        if (canvasTransformation == null) {
            this.canvasTransformation = Transformation.permanent()
            onImageRotationChanged(transformSettings)
        }
        // Returns a separate obtained copy. The caller recycles it, as the obtain/recycle pairs in
        // this class do.
        return Transformation.obtain(
                canvasTransformation
                                    )
    }

    /**
     * Obtains a transformation Object which combines the image transformation with the canvas transformation.
     * This will return the cropped image position on the stage.
     */
    fun obtainWorldTransformation(): Transformation {
        // Same lazy creation as in obtainCanvasTransformation, so the world transformation always
        // includes a fitted canvas.
        if (canvasTransformation == null) {
            this.canvasTransformation = Transformation.permanent()
            onImageRotationChanged(transformSettings)
        }
        val matrix = transformSettings.obtainImageTransformation()
        // The image transformation is applied first and the canvas transformation after it.
        matrix.postConcat(canvasTransformation)
        return matrix
    }

    /**
     * Will copy applies [transformation] translation/rotation/scale to a given [rect]
     * Attention for special cases the result of [rect] can have values lower than 0 or higher than 1. This can be
     * normally ignores.
     */
    fun getVisibleImageRegion(transformation: Transformation, rect: MultiRect): MultiRect {
        return getStateModel(TransformSettings::class.java).getFitRect(rect, transformation)
    }

    /**
     * Will copy applies the world transformation translation/rotation/scale to a new rect
     * Attention for special cases the result can have values lower than 0 or higher than 1. This can be
     * normally ignores.
     */
    fun obtainVisibleImageRegion(): MultiRect {
        val transformation = obtainWorldTransformation()
        // The finally block recycles the world transformation even if getFitRect throws.
        try {
            return getStateModel(TransformSettings::class.java).getFitRect(MultiRect.obtain(), transformation)
        } finally {
            transformation.recycle()
        }
    }

    fun getCropRegion(rect: MultiRect): MultiRect {
        return getStateModel(TransformSettings::class.java).getCropRect(rect)
    }

    /**
     * Get the visible stage without the bottom cutoff.
     *
     * @see getVisibleStage
     */
    fun getVisibleStage(rect: MultiRect): MultiRect {
        rect.set(realStageRect)
        if (stageBottomCut > 0) {
            // stageBottomCut is compared with realStageRect.bottom, and values of 0 or below (the
            // default is -1) mean no cut. The offset then moves the rect to stage-local
            // coordinates. For a stage of (0, 100, 1080, 1900) with a cut of 1500, the result is
            // (0, 0, 1080, 1400).
            rect.bottom = kotlin.math.min(realStageRect.bottom.toFloat(), stageBottomCut.toFloat())
        }
        rect.offsetTo(0f, 0f)
        return rect
    }

    /**
     * Get the visible stage without the bottom cutoff.
     *
     * @see [getVisibleStage].
     */
    fun getVisibleStage(rect: Rect): Rect {
        rect.set(realStageRect)
        if (stageBottomCut > 0) {
            // Same clamp and offset as the MultiRect overload, in integer coordinates.
            rect.bottom = kotlin.math.min(realStageRect.bottom, stageBottomCut)
        }
        rect.offsetTo(0, 0)
        return rect
    }

    override fun describeContents() = 0

    private inner class TransformationAnimatorListener : Animator.AnimatorListener {
        var isCanceled = false
        var scale = 0f
        var sourcePos = floatArrayOf(0f, 0f)
        var destinationPos = floatArrayOf(0f, 0f)
        override fun onAnimationRepeat(animation: Animator) {}
        /**
         * Only an uncancelled run applies the final transformation. That also stores the final
         * scale, because update ticks change canvasTransformation but not scale.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (!isCanceled) {
                setTransformation(scale, sourcePos, destinationPos)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            isCanceled = true
        }

        override fun onAnimationStart(animation: Animator) {
            // A restart clears any cancel flag left over from an earlier run.
            isCanceled = false
        }
    }

    /**
     * The scale down factor of the selected layer, or 1 if no layer is selected.
     */
    val layerDownScaleFactor: Float
        get() = getStateModel(LayerListSettings::class.java).selected?.scaleDownFactor ?: 1f

    /**
     * Current supported [ROX3 operations][RoxOperation]
     */
    val roxOperationClasses: Array<Class<out RoxOperation>>
        get() = ResourceUtils.recursiveClassArrayLoad(f_2.imgly_operator_stack, RoxOperation::class.java)

    companion object {
        @CanvasMode.Value
        @JvmField
        var DEFAULT_CANVAS_MODE = 15
    }

}
