/*
 * Draws a text sticker as an OpenGL layer and lets the user move, rotate, scale and resize it
 * while it is in edit mode. A TextInBoundsDrawer lays out the text in drawer units, where the
 * sticker height equals 1000. Its state is pushed to a workerSafe copy, which a background task
 * draws into a GlCanvasTexture sized to the sticker's on-screen rect. Export and non-preview draws
 * render the text directly at the requested region instead. Geometry lives in TextLayerSettings as
 * relative values, and pooled TransformedVector and MultiRect objects convert it to image and
 * screen coordinates. A texture refresh that arrives while a cache load runs is held in
 * wantRefresh and replayed after the load ends.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * This layer draws the text of its [TextLayerSettings] and allows to edit the layer.
 */
@SuppressLint("ViewConstructor")
class TextGlLayer(stateHandler: StateHandler, internal val settings: TextLayerSettings) : GlLayer(stateHandler), EventListenerInterface {

    /**
     * Both state models are looked up from the state handler on first access and then kept for the
     * layer's lifetime.
     */
    private val transformationSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }

    private val loadState: LoadState by lazy {
        stateHandler.getStateModel(LoadState::class.java)
    }

    /**
     * The identity hash makes this ID differ between layer instances, so each layer gets its own
     * named cache-loading task.
     */
    private val renderTaskID = "TextRenderer" + System.identityHashCode(this)

    /**
     * formatPos is scratch space for writing new geometry back to the settings. startPos keeps the
     * geometry captured when a gesture starts. startAdjustWidth keeps the anchor of the width
     * handle.
     */
    private var formatPos = TransformedVector()
    private var startPos = TransformedVector()
    private var startAdjustWidth = TransformedVector()

    /**
     * The source size is read once, on first access. Later changes to loadState.sourceSize are not
     * seen here.
     */
    private val imageSize: ImageSize by lazy {
        loadState.sourceSize
    }

    /**
     * Sizes read from this drawer are in drawer units. Callers convert them to pixels with
     * sourceHeight / 1000 or destinationHeight / 1000.
     */
    internal val textDrawer = TextInBoundsDrawer()
    private val backgroundPaint = Paint()
    override val isRelativeToCrop: Boolean
        get() = false

    /**
     * This is the pixel size the next cache task renders at. loadBitmapCache writes it, and
     * loadPictureCacheTask reads it.
     */
    internal var neededCacheSize = intArrayOf(0, 0)
    /**
     * This flag is volatile because refreshTexture sets it, while the cache task clears it in its
     * finally block.
     */
    @Volatile
    internal var isCacheLoading = false
    /**
     * onDrawLayer draws nothing in preview mode until the cache task has rendered a texture and
     * set this flag.
     */
    internal var isInitialTextureRendered = false

    /**
     * This holds the clamped size of the last cache request. Zeros mean there has been no request
     * yet and force the next load. glSetup, onRebound and refreshTexture reset it to zero.
     */
    private var lastRequestedCacheSize = intArrayOf(0, 0)
    private val boundingBoxUIElement = AdjustableBoundingBoxUIElement()
    /**
     * The companion values are read here at construction, so changing them later affects only
     * layers created afterwards.
     */
    private val snappingHelper = SnappingHelper(
            SNAP_RANGE_IN_DP, SNAP_PADDING_LEFT, SNAP_PADDING_TOP,
            SNAP_PADDING_RIGHT, SNAP_PADDING_BOTTOM,
            SNAP_TO_HORIZONTAL_CENTER, SNAP_TO_VERTICAL_CENTER, SORTED_ROTATION_SNAP_POINTS)

    /**
     * Linear filtering smooths the cached texture when its pixel size differs from the size it is
     * drawn at.
     */
    internal val glTexture: GlCanvasTexture by SetupInit {
        GlCanvasTexture().apply {
            setFilter(GLES20.GL_LINEAR)
        }
    }
    private val glLayerRect: GlLayerRect by SetupInit(::GlLayerRect)
    private val glProgramSticker: GlProgramStickerDraw by SetupInit(::GlProgramStickerDraw)

    /**
     * This reads settings.stickerConfig on every access, so it follows a replaced config object.
     */
    private val config get() = settings.stickerConfig
    /**
     * The padding is one fifth of the line height in drawer units. For example, a lineHeight of
     * 250 gives 50.
     */
    private val textPadding get() = textDrawer.lineHeight / 5

    /**
     * Runs from setImageRect. It copies the typeface, alignment and text into the drawer and
     * places the sticker. It then pushes the drawer state to the worker copy before
     * refreshTexture, so the cache task draws the new layout.
     */
    private fun init() {
        val config = settings.stickerConfig

        val text = config.text
        val drawer = textDrawer
        val paint = drawer.paint
        paint.typeface = config.typeface
        paint.textAlign = config.align
        drawer.setText(text, false, paint)

        // Emoji rendering is turned on only when ALLOW_SYSTEM_EMOJI is set and the text contains
        // an emoji.
        renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(text)

        // A stored position only needs the drawer width synced to it. A new layer is instead
        // centred and fitted by setInitialPosition.
        if (settings.hasInitialPosition()) {
            updateDrawerWidth()
        } else {
            setInitialPosition()
        }

        drawer.pushStateToWorker()
        refreshTexture()
    }

    /**
     * On the UI thread this reads the drawer itself, and on any other thread it reads its
     * workerSafe copy. The returned MultiRect comes from a pool, and the caller must recycle it.
     */
    private fun obtainRealBounds(): MultiRect {
        return if (ThreadUtils.thisIsUiThread()) {
            textDrawer.getRealBounds(MultiRect.obtain())
        } else {
            textDrawer.workerSafe.getRealBounds(MultiRect.obtain())
        }
    }

    /**
     * Fits the text width to the visible image width and stores the result in stickerWidth. For
     * example, a sourceHeight of 200 gives a ratio of 0.2. A visible width of 800 then becomes
     * 4000 drawer units. If the drawer answers 3000, the new width is 600, and it is stored as a
     * radius relative to the image's short side.
     */
    private fun setFitSize() {
        val stickerVector = obtainSpriteVector(imageToScreenUITransformation)

        // formatPos must carry the current image-to-screen transformation before setSourceRadius,
        // because relativeSourceRadiusShortSide is derived from it.
        formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
        val imageBounds = showState.obtainVisibleImageRegion()

        val toPixRatioLocal = stickerVector.sourceHeight / 1000f
        val fitWidth = imageBounds.width / toPixRatioLocal
        val newWidth = (textDrawer.resetBoundsToFitSize(fitWidth.roundToInt()) * toPixRatioLocal)
        imageBounds.recycle()

        formatPos.setSourceRadius(newWidth)

        settings.stickerWidth = formatPos.relativeSourceRadiusShortSide

        stickerVector.recycle()
    }

    /**
     * Keeps the drawer width in drawer units, matching the sticker's aspect ratio. For example, a
     * sourceWidth of 600 and a sourceHeight of 200 give 600 * 1000 / 200 = 3000.
     */
    private fun updateDrawerWidth() {
        val stickerVector = obtainSpriteVector(imageToScreenUITransformation)
        textDrawer.width = (stickerVector.sourceWidth * 1000f / stickerVector.sourceHeight).roundToInt()
        stickerVector.recycle()
    }

    /**
     * Copies the sticker's current position, rotation and on-screen size into the bounding box
     * element. onDrawUI and onMotionEvent call this before using the box for drawing or hit
     * testing.
     */
    private fun updateUIElements() {
        val stickerDestination = this.obtainSpriteDestinationRect(imageToScreenUITransformation)
        val tempVector = TransformedVector.obtain()
        tempVector.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
        tempVector.setRelativeSource(settings.stickerX, settings.stickerY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)

        MultiRect.obtain().let {
            this.boundingBoxUIElement.setWorldTransformation(this.imageToScreenUITransformation)
            this.boundingBoxUIElement.setPos(tempVector.sourcePositionX, tempVector.sourcePositionY)
            this.boundingBoxUIElement.rotation = tempVector.sourceRotation
            it.recycle()
        }

        this.obtainSpriteDestinationRect(this.imageToScreenUITransformation).let {
            this.boundingBoxUIElement.setSize(it.width(), it.height())
            it.recycle()
        }
        tempVector.recycle()
    }

    /**
     * Passing true skips the isCacheLoading deferral in refreshTexture. It also makes
     * loadBitmapCache run the cache task right away on this call, even before isSetupDone is true.
     */
    override fun afterGlSetupDone() {
        ThreadUtils.syncWithMainThread {
            refreshTexture(true)
        }
    }

    /**
     * Hit tests the pointer against the sprite rect, enlarged by 10 dp and mapped by the sprite
     * matrix and then the screen transformation. Each pooled object is chained into the
     * RecyclerMark, so the single mark.recycle() returns them all.
     */
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        val mark = RecyclerMark.obtain()

        val buttonBounds = obtainSpriteDestinationRect(imageToScreenUITransformation)
        buttonBounds.addMargin(uiDensity * 10)
        mark.last setAlsoRecyclable buttonBounds
        mark.last = buttonBounds
        val transformationMatrix = obtainSpriteMatrix()
        transformationMatrix.postConcat(imageToScreenUITransformation)
        mark.last setAlsoRecyclable transformationMatrix
        mark.last = transformationMatrix
        val isInRegion = event.isPositionHitting(0, buttonBounds, transformationMatrix)

        mark.recycle()
        return isInRegion
    }

    /**
     * Synchronized because both the cache task and the export path draw with the same workerSafe
     * paint and backgroundPaint. The canvas is moved so that the real text rect starts at the
     * origin. The background is filled, an optional emoji pass runs, and the text is drawn in the
     * config color.
     */
    @Synchronized
    protected fun drawText(canvas: Canvas, config: TextStickerConfig, workerSafe: TextInBoundsDrawer.WorkerSafe) {
        val paint = workerSafe.paint
        backgroundPaint.color = config.backgroundColor
        val realRect = workerSafe.obtainRealRectWithBounds()

        canvas.save()
        try {
            canvas.translate(-realRect.left, -realRect.top)
            canvas.drawRect(realRect, backgroundPaint)

            // The emoji pass draws into a bitmap at a quarter of the resolution. For example, a
            // real rect of 800 x 200 gives a 200 x 50 bitmap.
            if (renderEmoji) {
                val divisor = 4
                val textEmojiBitmap = Bitmap.createBitmap(
                        (realRect.width / divisor).roundToInt(),
                        (realRect.height / divisor).roundToInt(),
                        Bitmap.Config.ARGB_8888
                )
                val textEmojiCanvas = Canvas(textEmojiBitmap)

                textEmojiCanvas.save()
                val reScale = 1f / divisor
                textEmojiCanvas.scale(reScale, reScale)
                textEmojiCanvas.translate(-realRect.left, -realRect.top)
                paint.color = Color.WHITE
                workerSafe.draw(textEmojiCanvas, true)
                // The second draw uses DST_OUT with fill-and-stroke at width 2 * 4 = 8. This
                // removes the pixels it covers from the emoji bitmap.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.strokeWidth = 2f * divisor
                workerSafe.draw(textEmojiCanvas, false)
                // The paint style and xfermode are reset because the same paint draws the normal
                // text below.
                paint.style = Paint.Style.FILL
                paint.xfermode = null
                textEmojiCanvas.restore()
                // The quarter-size bitmap is stretched back over realRect, and emojiImagePaint
                // filters it while scaling.
                canvas.drawBitmap(textEmojiBitmap, null, realRect, emojiImagePaint)
            }
            realRect.recycle()

            paint.color = config.color
            workerSafe.draw(canvas, false)
        } finally {
            canvas.restore()
        }
    }

    /**
     * Resetting the request size to zero makes the next loadBitmapCache call reload no matter what
     * the current size is.
     */
    override fun glSetup(): Boolean {
        isCacheLoading = false
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0

        return true
    }

    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        return doRespondOnClick(event)
    }

    /**
     * Requests a cache at the sprite's current on-screen size. When headless, or before setup
     * without threadUnSafe, it only clears isCacheLoading. Otherwise the flag set by
     * refreshTexture would stay set and hold later refreshes back.
     */
    protected fun loadBitmapCache(threadUnSafe: Boolean = false) {
        if ((threadUnSafe || isSetupDone) && !isHeadlessRenderer) {
            val cf = obtainSpriteDestinationRect(imageToScreenUITransformation)
            loadBitmapCache(cf.width.roundToInt(), cf.height.roundToInt(), threadUnSafe)
            cf.recycle()
        } else {
            isCacheLoading = false
        }
    }

    protected fun loadBitmapCache(width: Int, height: Int, threadUnSafe: Boolean = false) {
        if ((threadUnSafe || isSetupDone) && !isHeadlessRenderer) {
            // Both sides are clamped to 128..2048. A tiny sticker still gets a 128-pixel cache,
            // and a huge one gets at most 2048.
            val cacheWidth = clamp(width, CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)
            val cacheHeight = clamp(height, CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)

            // Reload only on the first request or if the size changed more than the threshold
            val isFirstRequest = lastRequestedCacheSize[0] == 0 || lastRequestedCacheSize[1] == 0
            // For example, a last size of 1024 x 256 and a request of 1100 x 300 differ by 76 and
            // 44. Both are within 128, so no reload happens.
            val widthChanged = CACHE_THRESHOLD < Math.abs(width - lastRequestedCacheSize[0])
            val heightChanged = CACHE_THRESHOLD < Math.abs(height - lastRequestedCacheSize[1])

            if (!isFirstRequest && !widthChanged && !heightChanged) {
                isCacheLoading = false
            } else {
                lastRequestedCacheSize[0] = cacheWidth
                lastRequestedCacheSize[1] = cacheHeight
                neededCacheSize[0] = cacheWidth
                neededCacheSize[1] = cacheHeight
                // run() draws the cache synchronously on the calling thread. invoke() hands the
                // same task to ThreadUtils instead.
                if (threadUnSafe) {
                    loadPictureCacheTask.run()
                } else {
                    loadPictureCacheTask.invoke()
                }
            }
        }
    }

    /**
     * Returns the padded text bounds, centred on the origin and in source pixels. For example,
     * bounds of 3000 x 1000 are offset to -1500..1500 and -500..500. The 50 padding widens that to
     * -1550..1550 and -550..550, and the result is then scaled by 0.2 for a sourceHeight of 200.
     */
    protected fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
        val stickerVector = obtainSpriteVector(transformation)

        val toPixRatioLocal = stickerVector.sourceHeight / 1000f
        val rect = obtainRealBounds()
        rect.offset(-rect.right / 2, -rect.bottom / 2)
        rect.addMargin(textPadding)
        rect.scaleSize(toPixRatioLocal)

        stickerVector.recycle()
        return rect
    }

    /**
     * Builds the sticker's placement in image coordinates. The order is translate to the sticker
     * position, mirror about that point if flipped, then rotate about it. The result is pooled,
     * and the caller must recycle it.
     */
    protected fun obtainSpriteMatrix(): Transformation {
        val stickerVector = obtainSpriteVector(null)

        val matrix = Transformation.obtain()
        matrix.postTranslate(stickerVector.sourcePositionX, stickerVector.sourcePositionY)
        if (settings.isHorizontalFlipped) {
            matrix.postScale(-1f, 1f, stickerVector.sourcePositionX, stickerVector.sourcePositionY)
        }
        matrix.postRotate(stickerVector.sourceRotation, stickerVector.sourcePositionX, stickerVector.sourcePositionY)

        stickerVector.recycle()
        return matrix
    }

    /**
     * Like obtainSpriteDestinationRect, but it uses the screen-side destination height and
     * position. The rect is recentred on the origin before mapping. Passing false skips the
     * rotation and gives the unrotated box that the snapping guides compare against.
     */
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val transformedVector = obtainSpriteVector(imageToScreenUITransformation)

        val realRect = obtainRealBounds()
        val toPixRatioLocal = transformedVector.destinationHeight / 1000f
        realRect.offset(-realRect.right / 2, -realRect.bottom / 2)
        realRect.addMargin(textPadding)
        realRect.scaleSize(toPixRatioLocal)
        realRect.offset(-realRect.centerX(), -realRect.centerY())

        val matrix = Transformation.obtain()
        matrix.postTranslate(transformedVector.destinationPositionX, transformedVector.destinationPositionY)
        if (settings.isHorizontalFlipped) {
            matrix.postScale(-1f, 1f, transformedVector.destinationPositionX, transformedVector.destinationPositionY)
        }
        if (withRotation) {
            matrix.postRotate(transformedVector.destinationRotation, transformedVector.destinationPositionX, transformedVector.destinationPositionY)
        }
        matrix.mapRect(realRect)
        matrix.recycle()
        transformedVector.recycle()
        return realRect
    }

    /**
     * Builds a pooled vector from the relative settings values, and the caller must recycle it.
     * With a null transformation, only the image-side values are used.
     */
    protected fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        val transformedVector = TransformedVector.obtain()
        transformedVector.updateTransformation(transformation, imageSize.width, imageSize.height)
        transformedVector.setRelativeSource(settings.stickerX, settings.stickerY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)
        return transformedVector
    }

    /**
     * The layer receives settings events only while it is attached to the UI.
     */
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * Has two paths. In preview, the cached texture is placed by the sprite matrix, and a
     * main-thread size check may reload it. Otherwise the text is drawn fresh into a texture
     * covering the requested region, so export does not depend on the cache resolution. Both paths
     * then draw through the sticker program.
     */
    override fun onDrawLayer(requested: Requested) {
        val mark = RecyclerMark.obtain()

        @Suppress("DEPRECATION")
        val previewMode = requested.isPreviewMode && !isHeadlessRenderer
        val textRect = requested.region
        val spriteDestinationRect = this.obtainSpriteDestinationRect(requested.transformation)
        mark.last setAlsoRecyclable spriteDestinationRect
        mark.last = spriteDestinationRect

        // In preview, nothing is drawn until the first cache render. Export and headless draws
        // always proceed.
        val isStateFine = isInitialTextureRendered || !previewMode

        if (isStateFine) {
            val sourceRect = transformationSettings.obtainFitRect(requested.transformation)
            mark.last setAlsoRecyclable sourceRect
            mark.last = sourceRect
            val spriteMatrix = this.obtainSpriteMatrix()
            mark.last setAlsoRecyclable spriteMatrix
            mark.last = spriteMatrix

            spriteMatrix.postConcat(requested.transformation)

            if (previewMode) {
                this.glLayerRect.updateVertices(spriteDestinationRect, spriteMatrix, textRect)
                this.glLayerRect.updateTextureCoords(spriteDestinationRect, spriteMatrix, sourceRect)

                // request cache if needed
                requestCacheReloading.invoke()
            } else {
                // Export or HQ preview mode
                val workerSafe = textDrawer.workerSafe.update()
                // The quad covers the whole requested region, because the text transform is baked
                // into the canvas below.
                this.glLayerRect.updateVertices(textRect, null, textRect)
                this.glLayerRect.updateTextureCoords(textRect, null, sourceRect)

                // These are placeholder corners that getEdges overwrites with the real corners.
                val startPointsWithScale = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
                val targetPoints = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

                val systemMatrix = Transformation.obtainIn(mark)

                val realBounds = workerSafe.obtainRealRectWithBounds()
                mark.last setAlsoRecyclable realBounds
                mark.last = realBounds
                // The real bounds are moved to the origin to match drawText, which moves the real
                // rect's top-left corner to (0,0).
                realBounds.offset(-realBounds.left, -realBounds.top)
                realBounds.getEdges(startPointsWithScale)

                spriteDestinationRect.getEdges(targetPoints)

                // The four-corner mapping sends drawer pixels onto the sprite rect. The sprite
                // matrix and the requested transformation then place it. The final translate makes
                // the region's top-left corner the texture origin.
                systemMatrix.setToCordsMapping(startPointsWithScale, targetPoints)
                systemMatrix.postConcat(spriteMatrix)
                systemMatrix.postTranslate(-textRect.left, -textRect.top)

                var stateValid = true
                // A texture is only drawn when the region is wider or taller than 1 pixel. If no
                // canvas can be locked, the layer is flagged incomplete and returns after
                // recycling.
                if (textRect.width > 1 || textRect.height > 1) {
                    glTexture.setSize(textRect.width.roundToInt(), textRect.height.roundToInt())
                    val canvas = glTexture.lockCanvas()
                    if (canvas != null) {
                        try {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            canvas.setMatrix(systemMatrix)
                            drawText(canvas, config, workerSafe)
                        } finally {
                            glTexture.unlockCanvasAndPost()
                        }
                    } else {
                        stateValid = false
                    }
                    if (!stateValid) {
                        flagAsIncomplete()
                        mark.recycle()
                        return
                    }
                }
            }

            // The fit rect is given relative to the region. For example, a region of 0..1000 x
            // 0..500 and a fit rect of 100..900 x 50..450 give a centre of 0.5, 0.5, an aspect of
            // 2 and relative sizes of 0.8 and 0.8.
            val centerPosX = (sourceRect.centerX() - textRect.left) / textRect.width
            val centerPosY = (sourceRect.centerY() - textRect.top) / textRect.height
            val textRectAspect = textRect.width / textRect.height
            val relativeWidth = sourceRect.width / textRect.width
            val relativeHeight = sourceRect.height / textRect.height

            // Handle failed texture
            if (!glTexture.isValid()) {
                // Clearing the flag makes preview draws wait until a new cache render succeeds.
                flagAsIncomplete()
                isInitialTextureRendered = false
            } else {
                val layerRectRef = this.glLayerRect
                val programRef = this.glProgramSticker
                programRef.setProgramConfig(glTexture.textureId)
                layerRectRef.useProgram(programRef)
                programRef.setUniformImage(glTexture)

                programRef.setAndroidColorMatrix(settings.colorMatrix)
                programRef.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
                programRef.setUniformOutsideLineAspect(textRectAspect)
                programRef.setUniformOutsideRangeRect(centerPosX, centerPosY, relativeWidth, relativeHeight)
                layerRectRef.draw()
                layerRectRef.unbind()
            }
        }

        mark.recycle()
    }

    /**
     * Snapping guides and the bounding box are drawn only while the text is in edit mode.
     */
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (settings.isInEditMode) {
            // draw snap Helper
            val mark = RecyclerMark.obtain()

            val sh = snappingHelper
            val globStickerRectNoRotation = obtainSpriteScreenBounds(false)
            mark.last setAlsoRecyclable globStickerRectNoRotation
            mark.last = globStickerRectNoRotation

            val globStickerRect = obtainSpriteScreenBounds(true)
            mark.last setAlsoRecyclable globStickerRect
            mark.last = globStickerRect

            val globStickerVector = obtainSpriteVector(imageToScreenUITransformation)
            mark.last setAlsoRecyclable globStickerVector
            mark.last = globStickerVector

            val viewRect = showState.obtainVisibleImageRegion()
            mark.last setAlsoRecyclable viewRect
            mark.last = viewRect
            sh.drawSnappingGuides(canvas, globStickerVector, globStickerRectNoRotation, globStickerRect, viewRect)

            mark.recycle()

            // BoundingBox
            updateUIElements()
            this.boundingBoxUIElement.draw(canvas)
        }
    }

    /**
     * Runs the gesture state machine in edit mode. A checkpoint event captures the starting
     * geometry and chooses a width adjust, a fixed-centre drag or a free move. Later events apply
     * the accumulated difference to that start, and a release resets snapping. Each handled event
     * ends with render().
     */
    override fun onMotionEvent(event: TransformedMotionEvent) {
        val mark = RecyclerMark.obtain()

        // respond on motion
        if (settings.isInEditMode) {
            updateUIElements()

            val startPos = startPos
            startPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

            startAdjustWidth.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

            val stickerBounds = obtainSpriteScreenBounds()
            mark.last setAlsoRecyclable stickerBounds
            mark.last = stickerBounds

            val showRect = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(mark))

            // The start geometry is captured from the settings, so later moves are computed from
            // one fixed origin.
            if (event.isCheckpoint) {
                startPos.setRelativeSource(
                        settings.stickerX, settings.stickerY,
                        settings.stickerWidth, settings.stickerTextSize,
                        settings.stickerRotation)

                // Grabbing the adjust handle resizes the width around a fixed centre. Grabbing an
                // EdgeUIElement keeps the centre fixed as well. Anything else moves the sticker
                // freely.
                val touchedElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                if (touchedElement != null && touchedElement.id == AdjustableBoundingBoxUIElement.ELEMENT_ADJUST) {
                    // on adjust
                    isMotionToAdjustBoundingBox = true
                    isMotionWithFixedCenterPoint = true

                    // The handle's position is converted to world coordinates and stored as the
                    // anchor for the width change.
                    val tmpVector = boundingBoxUIElement.obtainLocalToWorldTransformedVector()
                    tmpVector.setSource(touchedElement.worldX, touchedElement.worldY)
                    startAdjustWidth.setDestination(tmpVector.destinationPositionX, tmpVector.destinationPositionY)
                    tmpVector.recycle()

                    startAdjustWidth.setRelativeSourceRadiusShortSide(settings.stickerWidth)
                } else {
                    isMotionToAdjustBoundingBox = false
                    isMotionWithFixedCenterPoint = touchedElement is EdgeUIElement
                }

                if (isMotionWithFixedCenterPoint) {
                    startFixedCenterPointX = startPos.destinationPositionX
                    startFixedCenterPointY = startPos.destinationPositionY
                    event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                }

                val transformDiff = event.screenEvent.obtainTransformDifference()
                mark.last setAlsoRecyclable transformDiff
                mark.last = transformDiff

                // The start position and rotation are converted into the snap system before the
                // snapping helper is reset.
                val distance = transformDiff.distance
                startPos.setDestination(
                        snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, showRect, stickerBounds),
                        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, showRect, stickerBounds),
                        rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance))
                this.snappingHelper.reset()
            } else if (event.isRelease) {
                this.snappingHelper.reset()
            } else {
                // The fixed centre is applied again on every move event, because the screen event
                // does not keep it between events.
                if (isMotionWithFixedCenterPoint) {
                    event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                }

                if (isMotionToAdjustBoundingBox) {
                    val transformDiff = event.screenEvent.obtainTransformDifference()

                    // The new full width is the starting radius plus twice the orthogonal distance
                    // reported for the handle's start point. The distance is doubled because the
                    // centre stays fixed and both sides grow.
                    val touchStartDistance = transformDiff
                            .orthogonalDistanceTo(startAdjustWidth.destinationPositionX, startAdjustWidth
                                    .destinationPositionY) * 2.0f + startAdjustWidth.destinationRadius

                    val scaleLine = textDrawer.lineHeight
                    // The minimum width is one line height converted from drawer units. For
                    // example, a lineHeight of 250 with a destinationHeight of 200 gives 50.
                    val minWidth = scaleLine * startPos.destinationHeight / 1000f

                    // butMin keeps the width at no less than one line height, so the text box can
                    // never be narrower than minWidth.
                    formatPos.setDestinationRadius(touchStartDistance butMin minWidth)
                    settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
                    transformDiff.recycle()
                    // This transformDiff is recycled by hand because it is not chained into the
                    // mark. The drawer width is then synced to the new stickerWidth.
                    updateDrawerWidth()
                } else {
                    // Every move starts again from startPos and applies the full accumulated
                    // offset, scale and angle. This way the per-event results do not add up.
                    formatPos.setDestination(
                            startPos.destinationPositionX, startPos.destinationPositionY,
                            startPos.destinationWidth, startPos.destinationHeight,
                            startPos.destinationRotation)
                    val transformDiff = event.screenEvent.obtainTransformDifference()
                    mark.last setAlsoRecyclable transformDiff
                    mark.last = transformDiff
                    formatPos.setDestinationPositionOffset(transformDiff.xDiff, transformDiff.yDiff)
                    formatPos.destinationWidth *= transformDiff.scale
                    formatPos.destinationHeight *= transformDiff.scale

                    // The third argument is true for multi-touch or fixed-centre gestures.
                    formatPos.destinationRotation = snappingHelper
                            .mapRotationFromSnapSystem(formatPos.destinationRotation + transformDiff.angleDiff,
                                    transformDiff.distance, event.pointerCount > 1 || isMotionWithFixedCenterPoint)

                    formatPos.setDestinationPosition(
                            snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, showRect, stickerBounds),
                            snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, showRect, stickerBounds)
                    )
                    // After snapping, the centre is clamped to the visible image region, so the
                    // sticker cannot be dragged outside it.
                    formatPos.setDestinationPosition(
                            MathUtils.clamp(formatPos.destinationPositionX, showRect.left, showRect.right),
                            MathUtils.clamp(formatPos.destinationPositionY, showRect.top, showRect.bottom)
                    )

                    // setPosition takes x, y, rotation, then the height and the width, each
                    // relative to the short side.
                    settings.setPosition(formatPos.relativeSourcePositionX, formatPos.relativeSourcePositionY,
                            formatPos.sourceRotation, formatPos.relativeSourceHeightShortSide, formatPos.relativeSourceWidthShortSide
                    )

                    // When snapping shifted the position, startPos is moved by the same offset, so
                    // the following events build on the snapped place.
                    if (snappingHelper.hasOffset()) {
                        startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                    }
                }
            }

            render()
        }
        mark.recycle()
    }

    /**
     * Cache bookkeeping is reset, so the next preview draw requests a fresh cache.
     */
    override fun onRebound() {
        super.onRebound()
        isCacheLoading = false
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        render()
    }

    /**
     * Events are ignored before setup. Content and bounding box changes need a new layout and
     * texture, while colour, placement, edit mode and position changes only need a redraw.
     */
    override fun onStateChangeEvent(event: String) {
        if (isSetupDone) {
            when (event) {
                "TextLayerSettings.CONFIG", "TextLayerSettings.BOUNDING_BOX", "TextLayerSettings.STATE_REVERTED" -> {
                    refreshTexture()
                }
                "TextLayerSettings.COLOR_FILTER", "TextLayerSettings.PLACEMENT_INVALID", "TextLayerSettings.EDIT_MODE", "TextLayerSettings.POSITION" -> render()
            }
        }
    }

    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Set when a refresh arrives while a cache load runs. afterTextureUpdated consumes it and runs
     * the refresh once the load ends.
     */
    @Volatile
    private var wantRefresh = false
    /**
     * Syncs the drawer with the config, lays the text out again, fixes the width, pushes the state
     * to the worker and starts a cache load. Zeroing lastRequestedCacheSize makes that load pass
     * the size threshold check.
     */
    protected fun refreshTexture(threadUnSafe: Boolean = false) {
        if (isCacheLoading && !threadUnSafe) {
            wantRefresh = true
        } else {
            isCacheLoading = true
            lastRequestedCacheSize[0] = 0
            lastRequestedCacheSize[1] = 0

            val textPaint = textDrawer.paint
            val updateFont = textPaint.typeface != config.typeface
            val updateText = textDrawer.text != config.text
            if (updateText) {
                renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(config.text)
            }
            textPaint.textAlign = config.align
            // A font or text change lays the text out again. With BOUNDING_BOX_WIDTH_AUTO_FIT the
            // width is fitted again, and otherwise the current width is kept.
            if (updateFont || updateText) {
                textPaint.typeface = config.typeface
                textDrawer.invalidate(BOUNDING_BOX_WIDTH_AUTO_FIT)
                textDrawer.setText(config.text, BOUNDING_BOX_WIDTH_AUTO_FIT)

                if (BOUNDING_BOX_WIDTH_AUTO_FIT) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            } else {
                // A negative stickerWidth means no width has been set yet, so the text is fitted
                // to the image.
                if (settings.stickerWidth < 0) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            }

            textDrawer.pushStateToWorker()

            loadBitmapCache(threadUnSafe)

            render()
        }
    }

    /**
     * The rect argument is not used. Every call runs init() again.
     */
    override fun setImageRect(rect: Rect) {
        this.init()
    }

    /**
     * Centres a new sticker in the visible image. For example, a region of 1000 x 600 gives a
     * width of 450 and a height of 30. setFitSize then replaces that width with the fitted one.
     */
    protected fun setInitialPosition() {
        val mark = RecyclerMark.obtain()
        val globImageRect = showState.obtainVisibleImageRegion()
        mark.last setAlsoRecyclable globImageRect
        mark.last = globImageRect

        val tempVector = obtainSpriteVector(imageToScreenUITransformation)
        mark.last setAlsoRecyclable tempVector
        mark.last = tempVector

        tempVector.setDestination(globImageRect.centerX(), globImageRect.centerY(),
                Math.min(globImageRect.width, globImageRect.height) * 0.75f,
                Math.min(globImageRect.width, globImageRect.height) * 0.05f,
                0f)

        settings.setPosition(tempVector.relativeSourcePositionX, tempVector.relativeSourcePositionY,
                tempVector.sourceRotation, tempVector.relativeSourceHeightShortSide, tempVector.relativeSourceWidthShortSide)

        if (transformationSettings.isHorizontalFlipped()) {
            settings.flipVertical()
        }

        setFitSize()
        mark.recycle()
    }

    private var startFixedCenterPointX = 0f
    private var startFixedCenterPointY = 0f
    private var isMotionWithFixedCenterPoint = false
    private var isMotionToAdjustBoundingBox = false
    private var renderEmoji = false

    /**
     * Bitmap filtering smooths the quarter-size emoji bitmap when drawText stretches it back to
     * full size.
     */
    val emojiImagePaint = Paint().apply {
        isFilterBitmap = true
    }

    /**
     * Holds each cache task run under the lock, so two renders into glTexture never overlap.
     */
    internal val loadPictureCacheTaskLock = ReentrantLock()
    /**
     * Renders the worker copy of the text into glTexture at neededCacheSize, scaling the drawer
     * bounds to fill it. For example, bounds of 3000 x 1000 into 620 x 220 give scale factors of
     * about 0.207 and 0.22.
     */
    private val loadPictureCacheTask = object : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        override fun run() {
            // Only one load task can run parallel
            loadPictureCacheTaskLock.withLock {
                try {
                    if (isSetupDone) {
                        val workerSafe = textDrawer.workerSafe.update()
                        val boundsRect = workerSafe.obtainRealRectWithBounds()
                        val cacheWidth = clamp(neededCacheSize[0], 1, MAXIMUM_TEXTURE_SIZE)
                        val cacheHeight = clamp(neededCacheSize[1], 1, MAXIMUM_TEXTURE_SIZE)
                        if (cacheWidth >= 1 && cacheHeight >= 1) {
                            glTexture.setSize(cacheWidth, cacheHeight)

                            val canvas = glTexture.lockCanvas()
                            if (canvas != null) {
                                try {
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                    canvas.scale(cacheWidth / boundsRect.width(), cacheHeight / boundsRect.height())
                                    drawText(canvas, config, workerSafe)
                                } finally {
                                    glTexture.unlockCanvasAndPost()
                                }
                            }
                            isInitialTextureRendered = true
                        }
                        boundsRect.recycle()
                    }
                } finally {
                    // The finally block makes sure the loading flag clears and the main thread is
                    // notified even when drawing throws.
                    isCacheLoading = false
                    afterTextureUpdated.invoke()
                }
            }
        }
    }

    /**
     * Runs on the main thread after each cache task. It redraws and replays a refresh that was
     * deferred during the load.
     */
    internal val afterTextureUpdated = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            render()

            if (wantRefresh) {
                wantRefresh = false
                refreshTexture()
            }
        }
    }

    /**
     * Lets onDrawLayer hand the cache size check to the main thread, where loadBitmapCache reads
     * the UI geometry.
     */
    private val requestCacheReloading = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCache()
        }
    }
    /**
     * Loads the config's external font in a sequenced task for this instance, then refreshes the
     * texture on the main thread so the new typeface is used.
     */
    private val loadExternalFont = object : ThreadUtils.SequencedThreadRunnable("FontLoader_" + System.identityHashCode(this@TextGlLayer)) {
        override fun run() {
            config.loadExternalFont()
            object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    refreshTexture()
                }
            }.invoke()
        }
    }

    /**
     * willDrawUi turns on onDrawUI callbacks, and the font load starts as soon as the layer is
     * built.
     */
    init {
        this.willDrawUi = true
        loadExternalFont.invoke()
    }

    companion object {
        /**
         * CACHE_THRESHOLD is both the smallest cache side and the size change that triggers a
         * reload. MAXIMUM_TEXTURE_SIZE is the largest cache side.
         */
        private const val CACHE_THRESHOLD = 128
        private const val MAXIMUM_TEXTURE_SIZE = 2048

        /**
         * When true, a font or text change fits the width to the image again. When false, the
         * current width is kept.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var BOUNDING_BOX_WIDTH_AUTO_FIT = true

        /**
         * This color (RGBA) is used as the outside line color of the [TextGlLayer] when it is drawn.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var OUTSIDE_COLOR_RGBA = floatArrayOf(24.0f / 255f, 24.0f / 255f, 24.0f / 255f, 1.0f)

        /**
         * This float value defines a range in DP to snap/stick to a guide and unlock it if moved further.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SNAP_RANGE_IN_DP = 10f

        /**
         * This float value defines the distance to the snap point where relative from the image size.
         *
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SNAP_PADDING_TOP = 0.05f

        /**
         * This float value defines the distance to the snap point where relative from the image size.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SNAP_PADDING_LEFT = 0.05f

        /**
         * This float value defines the distance to the snap point where relative from the image size.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SNAP_PADDING_RIGHT = 0.05f
        /**
         * This float value defines the distance to the snap point where relative from the image size.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SNAP_PADDING_BOTTOM = 0.05f

        /**
         * This boolean value defines if the [TextGlLayer] should snap to the vertical center of an image.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SNAP_TO_VERTICAL_CENTER = true

        /**
         * This boolean value defines if the [TextGlLayer] should snap to the horizontal center of an image.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SNAP_TO_HORIZONTAL_CENTER = true

        /**
         * This float array defines snap points where the points are angles in deg.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)

        /**
         * This float array defines snap points where the points are angles in deg.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 0f + 315f, 360f)

        /**
         * This float array defines snap points where the points are angles in deg.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45

        /**
         * Allow the renderer to use system emojis.
         */
        @JvmField
        var ALLOW_SYSTEM_EMOJI = false
    }
}
