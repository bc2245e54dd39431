/*
 * Draws a selected frame asset over the image as an OpenGL layer and, while the layer is enabled,
 * lets touch gestures move, scale and rotate the crop underneath it. A change of selection or
 * image bounds goes through reloadFrame. For a non-frame asset it clears the texture at once;
 * otherwise it runs frameReloadTask, which rasterizes the frame with FrameDrawer into a bitmap,
 * hands it to frameTexture and requests a render. onDrawLayer maps that texture onto the fit rect
 * in preview, or rebuilds it for the requested region otherwise, and draws it through an opacity
 * color matrix. onDrawUI shades the stage outside the visible image region.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * This [GlLayer] is for displaying frame over the stage.
 *
 * @param stateHandler instance of the current [StateHandler].
 * @param settings the [FrameSettings] instance.
 * @constructor Creates and shows a Frame.
 */
internal open class FrameGlLayer(
    stateHandler: StateHandler,
    settings: FrameSettings
) : GlLayer(stateHandler) {

    private var settings = settings
    private val transformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }

    /**
     * Frame image view bounds.
     */
    private val imageRectF = RectF()
    /**
     * Holds the asset whose texture was last prepared; only reloadFrame and frameReloadTask update
     * it, so onDrawLayer follows the prepared texture rather than the newest selection.
     */
    private var currentFrameConfig = settings.frameConfig
    private val outerRangePaint = Paint()
    /**
     * Snapshot taken at a gesture checkpoint; each later move is applied to this snapshot instead
     * of the previous frame, so deltas never accumulate drift.
     */
    private val startCropRect = MultiRect.permanent()
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var startRotation = 0f
    private var isMoving = false
    private val frameRect: GlRect by SetupInit(::GlRect)
    private val frameTexture: GlImageTexture by SetupInit((GlImageTexture)::LINEAR)
    private val frameDrawProgram: GlProgramFrameOpacity by SetupInit(::GlProgramFrameOpacity)

    override val isRelativeToCrop: Boolean
        get() = true

    @Synchronized
    private fun createFrame(asset: FrameAsset, requested: Requested? = null) {
        RecyclerMark {
            if (asset.isNonFrame) {
                return@RecyclerMark
            }

            // With a request, the frame is laid out against the crop rect and drawn for the
            // requested region; in the background reload, both are the visible image region.
            val cropRect: MultiRect = if (requested != null) {
                transformSettings.obtainCropRect().also(::keep)
            } else {
                showState.obtainVisibleImageRegion().also(::keep)
            }

            val renderRect = requested?.region ?: cropRect
            // Each bitmap side is the rounded region size, for example 1000.4 becoming 1000,
            // passed through butMax with half of GlTexture.maxTextureSize.
            val textureSizeWidth = butMax(
                renderRect.width().roundToInt(),
                GlTexture.maxTextureSize / 2
            )
            val textureSizeHeight = butMax(
                renderRect.height().roundToInt(),
                GlTexture.maxTextureSize / 2
            )

            Bitmap.createBitmap(
                textureSizeWidth,
                textureSizeHeight,
                Bitmap.Config.ARGB_8888
            ).also {
                val canvas = Canvas(it)
                // Maps region units onto the bitmap by the ratio of bitmap side to region side,
                // passed through butMax with 1f.
                canvas.scale(
                    butMax(it.width / renderRect.width(), 1f),
                    butMax(it.height / renderRect.height(), 1f)
                )
                // Starts from full transparency so any area the frame does not paint lets the
                // image show through.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                FrameDrawer.draw(
                    asset,
                    canvas,
                    cropRect.obtainRoundOut().also(::keep),
                    renderRect,
                    settings.frameScale
                )
                frameTexture.setBitmap(it)
            }
        }
    }

    /**
     * Loads the currently selected frame in the background and renders it.
     */
    private val frameReloadTask = object : ThreadUtils.ReplaceThreadRunnable(frameLoadTaskId) {
        @Synchronized
        override fun run() {
            // Reads frameConfig once so that currentFrameConfig and the texture built from it
            // always describe the same asset.
            settings.frameConfig.also {
                currentFrameConfig = it
                createFrame(it)
                render()
            }
        }
    }

    override fun glSetup(): Boolean {
        reloadFrame()
        return true
    }

    /**
     * The image is refitted to the stage both when the layer becomes active and when it stops.
     */
    override fun onActivated() {
        super.onActivated()
        showState.fitImageToStage(true)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        showState.fitImageToStage(true)
    }

    override fun onDrawLayer(requested: Requested) {
        val frameConfig = currentFrameConfig
        if (frameConfig.isNonFrame) {
            return
        }

        // Preview reuses the loaded texture placed on the transformation's fit rect; any other
        // request rebuilds the texture at the requested region and fills that region.
        val dstMultiRect: MultiRect = if (requested.isPreviewMode) {
            transformSettings.obtainFitRect(requested.transformation)
        } else {
            createFrame(frameConfig, requested)
            MultiRect.obtain(requested.region)
        }

        val srcMultiRect = requested.region

        frameDrawProgram.setProgramConfig(frameTexture.isExternalTexture)

        // Bind the program, draw the frame texture with the chosen opacity, then unbind.
        frameRect.setShape(dstMultiRect, null, srcMultiRect)
        frameRect.enable(frameDrawProgram)
        frameDrawProgram.setUniformImage(frameTexture)
        frameDrawProgram.setAndroidColorMatrix(ColorMatrixUtils.generateOpacityMatrix(settings.frameOpacity))
        frameRect.draw()
        frameRect.disable()

        // dstMultiRect is obtained in both branches and recycled here; requested.region is not
        // recycled because this method did not obtain it.
        dstMultiRect.recycle()
    }

    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)

        if (isEnabled) {
            outerRangePaint.color = if (isMoving) OUTER_RANGE_DRAG_COLOR else OUTER_RANGE_IDLE_COLOR
            outerRangePaint.style = Paint.Style.FILL

            val canvasSizeX = canvas.width.toFloat()
            val canvasSizeY = canvas.height.toFloat()
            // The four rects are a full-width top band, left and right strips between top and
            // bottom, and a full-width bottom band. On a 1080x1920 canvas with a region of
            // 100..980 by 300..1500, they cover y 0..300, x 0..100, x 980..1080 and y 1500..1920.
            val nonCropSize = showState.obtainVisibleImageRegion()
            //The four edges of the outer area relative to the crop area
            canvas.drawRect(0f, 0f, canvasSizeX, nonCropSize.top, outerRangePaint)
            canvas.drawRect(0f, nonCropSize.top, nonCropSize.left, nonCropSize.bottom, outerRangePaint)
            canvas.drawRect(nonCropSize.right, nonCropSize.top, canvasSizeX, nonCropSize.bottom, outerRangePaint)
            canvas.drawRect(0f, nonCropSize.bottom, canvasSizeX, canvasSizeY, outerRangePaint)
            nonCropSize.recycle()
        }
    }

    /**
     * Renders only after GL setup, since nothing can be drawn before then.
     */
    internal fun onLayerDirty() {
        if (isSetupDone) {
            render()
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)
        if (isEnabled) {
            val cropRect = transformSettings.obtainCropRect()
            // A release ends the drag and refits the stage to the new crop; a checkpoint snapshots
            // centre, rotation and crop; any other event while moving applies the gesture
            // difference to that snapshot.
            if (event.isRelease) {
                isMoving = false
                showState.fitImageToStage(cropRect, false)
            } else if (event.isCheckpoint) {
                startX = cropRect.centerX()
                startY = cropRect.centerY()
                startRotation = transformSettings.getRotation()
                startCropRect.set(cropRect)
                isMoving = true
            } else if (isMoving) {
                val eventDiff = event.obtainTransformDifference()
                cropRect.set(startCropRect)
                // Dividing by the scale makes a pinch of 2 halve the crop around its centre, so
                // the image appears twice as large.
                cropRect.scaleCentered(1 / eventDiff.scale)
                // The centre moves opposite to the finger: with xDiff 50, the crop centre becomes
                // startX - 50.
                cropRect.setCenter(startX - eventDiff.xDiff, startY - eventDiff.yDiff)
                transformSettings.setCropRect(cropRect)
                transformSettings.setRotation(startRotation + eventDiff.angleDiff)

                eventDiff.recycle()
                showState.fitImageToStage(false)
            }
            // The obtained crop rect is recycled on every branch, including when no branch
            // matches.
            cropRect.recycle()
        }
    }

    fun onSettingsChangeEvent() {
        if (isSetupDone) {
            reloadFrame()
        }
    }

    /**
     * A non-frame asset clears the texture and renders on the calling thread; any real frame is
     * rebuilt through frameReloadTask.
     */
    @SuppressLint("WrongThread")
    @Synchronized
    protected fun reloadFrame() {
        val frameConfig = settings.frameConfig
        if (frameConfig.isNonFrame) {
            // No frame selected: clear the frame texture.
            currentFrameConfig = frameConfig
            frameTexture.setBitmap(BitmapFactoryUtils.NOTHING_BITMAP)
            render()
        } else {
            frameReloadTask.invoke()
        }
    }

    /**
     * The bounds are stored every time, but the frame is reloaded only after setup; a render is
     * requested either way.
     */
    override fun setImageRect(rect: Rect) {
        imageRectF.set(rect)
        if (isSetupDone) {
            reloadFrame()
        }
        render()
    }

    /**
     * Equality depends only on the exact runtime class: any two FrameGlLayer instances are equal,
     * while a subclass instance never equals one. hashCode is matched to this.
     */
    override fun equals(other: Any?): Boolean {
        return (other != null && FrameGlLayer::class.java == other.javaClass)
    }

    override fun hashCode(): Int {
        return FrameGlLayer::class.java.hashCode()
    }

    companion object {
        private const val frameLoadTaskId = "FrameLoad"

        /**
         * These colors are mutable companion fields, so a change affects every instance at its
         * next onDrawUI.
         */
        var OUTER_RANGE_IDLE_COLOR = -0x1000000
        var OUTER_RANGE_DRAG_COLOR = -0x34000000
    }
}
