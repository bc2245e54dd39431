/*
 * Blurs the requested image region with one of four GL programs chosen by the focus mode, or
 * passes the source through unchanged when the mode is NO_FOCUS. For a blurred mode, doOperation
 * first renders the source region into a padded virtual mipmap (sourceVirtualMipMapTexture) with
 * updateSourceAsMipMap. It then runs the mode's blur program twice: once from that mipmap into
 * preStepVirtualMipMapTexture, which gets the same per-level layout, and once from there into
 * frameBufferTexture, which is returned. The blur radius grows with the image rect's shorter side
 * and the focus intensity. The focus geometry comes from the focus settings mapped through the
 * image transformation. The programs, the textures, imageRect and dualPositionDummy are fields
 * that every call overwrites, so one call must finish before the next starts.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20.GL_LINEAR
import android.opengl.GLES20.GL_LINEAR_MIPMAP_LINEAR
import android.opengl.GLES20.GL_LINEAR_MIPMAP_NEAREST
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings.MODE
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramGaussianBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramLinearBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMirroredBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramRadialBlur
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

/**
 * Every field below is reused across calls instead of being reallocated per frame, so the blur
 * methods depend on the values that doOperation and updateSourceAsMipMap leave in them.
 */
open class RoxFocusOperation : RoxGlOperation() {
    private val radialBlurProgram: GlProgramRadialBlur by SetupInit { GlProgramRadialBlur() }
    private val linearBlurProgram: GlProgramLinearBlur by SetupInit { GlProgramLinearBlur() }
    private val mirroredBlurProgram: GlProgramMirroredBlur by SetupInit { GlProgramMirroredBlur() }
    private val gaussianBlurProgram: GlProgramGaussianBlur by SetupInit { GlProgramGaussianBlur() }

    /**
     * sourceVirtualMipMapTexture holds the padded, downsampled copies of the source region.
     * preStepVirtualMipMapTexture receives the first blur pass with an identical level layout.
     * frameBufferTexture receives the second pass and is the texture doOperation returns.
     */
    private val sourceVirtualMipMapTexture: GlVirtualMipMapTexture by SetupInit { GlVirtualMipMapTexture() }
    private val preStepVirtualMipMapTexture: GlVirtualMipMapTexture by SetupInit { GlVirtualMipMapTexture() }
    /**
     * Only frameBufferTexture gets a fixed filter at creation; the mip level textures get their
     * filter set on every rebuild.
     */
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply { setFilter(GL_LINEAR) }
    }

    /**
     * These state models are resolved on first access rather than at construction, so stateHandler
     * only has to be usable by the time doOperation first runs.
     */
    private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val focusSettings by lazy { stateHandler.getStateModel(FocusSettings::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

    /**
     * Scratch buffer for two points laid out as startX, startY, endX, endY. blurLinear and
     * blurMirrored fill it, rotate it in place, then pass it to the start and end position
     * uniforms. Its contents are only meaningful within one of those calls.
     */
    private val dualPositionDummy = FloatArray(4)
    /**
     * Obtained once and overwritten in doOperation before each blurred render. It supplies the
     * shorter side for the blur radius and the mip factor, and serves as the world rect passed to
     * setChunkWorldCords.
     */
    private val imageRect = MultiRect.obtain()
    override val estimatedMemoryConsumptionFactor = 2f

    private var needSourceMapRecreation: Boolean = false

    /**
     * Returns either the unmodified source texture (NO_FOCUS) or frameBufferTexture after the two
     * blur passes. The order matters: imageRect, then the source mipmap, then the transformed
     * focus vector, then the blur, because each step reads what the previous one stored.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        val focusMode = focusSettings.focusMode
        // The pass-through path never touches the mip textures or frameBufferTexture, so those
        // keep whatever the last blurred call left in them.
        if (focusMode == MODE.NO_FOCUS) {
            val sourceRequest = Request.generateSourceRequest(requested)
            val sourceTexture = requestSourceAsTexture(sourceRequest)
            // The request is recycled right after the texture is fetched; the texture itself is
            // what gets returned.
            sourceRequest.recycle()
            return sourceTexture
        } else {
            // The mip levels are sized from this rect, and the blur programs take it as the world
            // rect for setChunkWorldCords.
            imageRect.set(showState.imageRect)
            // Must run before any blur method: they read this mipmap's level count, texture size,
            // padding and over-mipmapping factor. Its return value is not used here, because the
            // result lives in sourceVirtualMipMapTexture.
            updateSourceAsMipMap(requested)
        }

        // The vector is set up with the current image transformation and the image rect size, so
        // the focus values set below are resolved against this image. The transformation is
        // recycled as soon as the vector has taken it.
        val vector = TransformedVector.obtain()
        val trans = transformSettings.obtainImageTransformation()
        vector.updateTransformation(trans, imageRect.width(), imageRect.height())
        trans.recycle()
        // The blur methods later read sourcePositionX/Y, sourceWidth, sourceHeight and
        // sourceRotation from this vector, after these five focus values have been set on it.
        vector.setRelativeSource(
            focusSettings.focusX,
            focusSettings.focusY,
            focusSettings.focusInnerRadius,
            focusSettings.focusOuterRadius,
            focusSettings.focusAngle
        )
        // Example: an image rect of 2000 by 1000 gives a maximum radius of 1000 / 20 = 50. An
        // intensity of 0.5 then yields 50 * 0.5 + 1 = 26, and intensity 0 still yields a radius of
        // 1.
        val maxBlurRadius = (min(imageRect.width(), imageRect.height()) / MAX_BLUR_RADIUS_DIVIDER.toFloat())
        val blurRadius = maxBlurRadius * focusSettings.intensity + 1

        // Every branch renders into frameBufferTexture. The NO_FOCUS branch cannot be reached,
        // because that mode already returned above.
        when (focusMode) {
            MODE.RADIAL -> blurRadial(blurRadius, requested.region, vector)
            MODE.LINEAR -> blurLinear(blurRadius, requested.region, vector)
            MODE.MIRRORED -> blurMirrored(blurRadius, requested.region, vector)
            MODE.GAUSSIAN -> blurGaussian(blurRadius, requested.region)
            MODE.NO_FOCUS -> throw IllegalStateException()
        }

        // Recycled only after the blur call, since the blur methods read its fields.
        vector.recycle()

        // The same frameBufferTexture instance is returned on every blurred call, so its content
        // is only valid until the next call.
        return frameBufferTexture
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Builds up to eight mip levels of the requested source region into
     * sourceVirtualMipMapTexture. Level n is sampled from the source at 1 shl n and surrounded by
     * a padding border; for that border the requested region is enlarged so real pixels fill it.
     * Each level's size and padding are also stored in the texture's dimension array. At the end,
     * frameBufferTexture is sized to the requested output. Must be called with imageRect already
     * set.
     */
    private fun updateSourceAsMipMap(requested: Requested): GlVirtualMipMapTexture {
        val request = Request.generateSourceRequest(requested)
        // Example: with a shorter image rect side of 4000 and sourceSample 1, this is 4000 / 1 /
        // 20 = 200; with sourceSample 4 it is 50.
        val mipMapLevelFactor = min(imageRect.width, imageRect.height) / requested.sourceSample / MAX_BLUR_RADIUS_DIVIDER
        // Number of mip map levels needed to reach the maximal blur radius
        var overmipmapingFactor = ceil(log2(mipMapLevelFactor / EXPORT_BLUR_STEPS)).toInt()

        sourceVirtualMipMapTexture.setPixelScaleX(1f)
        sourceVirtualMipMapTexture.setPixelScaleY(1f)

        val texture = sourceVirtualMipMapTexture
        val width = requested.width
        val height = requested.height
        val region = requested.region
        // Preview ignores the computed value and uses a fixed factor of 1 with no padding (set
        // next), trading edge quality for fewer and smaller levels.
        if (requested.isPreviewMode) {
            overmipmapingFactor = 1
        }
        val texturePadding = if (requested.isPreviewMode) 0 else EXPORT_BLUR_STEPS

        texture.setTexturePadding(texturePadding)
        texture.setOverMipMappingFactor(overmipmapingFactor)
        // Level count is ceil(log2(max(1, n / (maxTextureSize / 2)))) + 1, capped at 8, where n is
        // the padded longer side. That means 1 level while n is at most half of
        // GlTexture.maxTextureSize, 2 while n is at most maxTextureSize, and 3 while n is at most
        // twice it. Example: export at 4000 by 3000 with factor 6 gives n = 64 * 5 + 4000 = 4320.
        // In preview the padding is 0, so n is just the longer side.
        texture.setMipMapLevelCount(
            8.butMax(
                ceil(
                    log2(
                        (((1 shl overmipmapingFactor) * texturePadding + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
                    )
                ).toInt() + 1
            )
        )
        // The virtual texture reports the requested output size; the padded level sizes go only
        // into the dimension array.
        texture.setTextureWidth(width)
        texture.setTextureHeight(height)

        // True when the over-mipmapping factor asks for more halvings than there are levels. Only
        // then does the last level get the enlarged padding computed in the loop.
        val lastStepNeedsMorePadding = overmipmapingFactor > texture.getMipMapLevelCount()

        // Region units per output pixel. Example: a region 2000 wide rendered at width 1000 gives
        // 2, which later converts pixel margins into region margins.
        texture.setPixelScaleX(region.width() / width)
        texture.setPixelScaleY(region.height() / height)

        // Render every mip map level from the source
        for (level in 0 until texture.getMipMapLevelCount()) {
            // Level 0 samples the source at full rate, level 1 at every second pixel, level 2 at
            // every fourth, and so on.
            val sourceSample = 1 shl level
            val needsMorePadding = lastStepNeedsMorePadding && level == texture.getMipMapLevelCount() - 1

            // The enlarged padding makes up for the halvings that had no level of their own.
            // Example: factor 6 with 3 levels gives the last level (2) a padding of (1 shl 4) * 5
            // = 80; every other level keeps 5.
            val padding = if (needsMorePadding) {
                (1 shl (overmipmapingFactor - level)) * texturePadding
            } else {
                texturePadding
            }
            val doublePadding = padding * 2
            // Example at 4000 wide with 3 levels: level 0 is 10 + 4000 = 4010, level 1 is 10 +
            // 2000 = 2010, and the enlarged last level is 160 + 1000 = 1160. Sizes are kept at
            // least 1.
            val levelWidth = (doublePadding + width / sourceSample).butMin(1)
            val levelHeight = (doublePadding + height / sourceSample).butMin(1)

            // Each level stores width, height, padding and double padding
            val index = level * 4
            texture.getMipMapDimensions()[index + 0] = levelWidth
            texture.getMipMapDimensions()[index + 1] = levelHeight
            texture.getMipMapDimensions()[index + 2] = padding
            texture.getMipMapDimensions()[index + 3] = doublePadding

            // Filter choice: a single-level texture uses LINEAR_MIPMAP_LINEAR. Among several
            // levels, the enlarged last level uses LINEAR_MIPMAP_NEAREST and every other level
            // uses plain LINEAR.
            with(texture.getMipMapTextures()[level] as GlFrameBufferTexture) {
                if (texture.getMipMapLevelCount() == 1) {
                    setFilter(GL_LINEAR_MIPMAP_LINEAR)
                } else if (needsMorePadding) {
                    setFilter(GL_LINEAR_MIPMAP_NEAREST)
                } else {
                    setFilter(GL_LINEAR)
                }
            }

            val levelTexture = texture.getMipMapTextures()[level] as GlFrameBufferTexture
            // The level is resized before recording starts, so the frame buffer matches the padded
            // size computed above.
            levelTexture.setSize(levelWidth, levelHeight)
            try {
                levelTexture.startRecord(true)
                val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                stepInfo.setWidth(levelWidth)
                stepInfo.setHeight(levelHeight)
                // Padding is counted in level pixels, so multiplying by the sample rate gives
                // full-resolution pixels. Example: padding 5 at level 2 becomes 5 * 4 = 20.
                val scaledPadding = padding * sourceSample
                stepInfo.setMarginLeft(scaledPadding)
                stepInfo.setMarginTop(scaledPadding)
                stepInfo.setMarginRight(scaledPadding)
                stepInfo.setMarginBottom(scaledPadding)
                stepInfo.setSourceSample(sourceSample)
                val paddingValue = padding.toFloat()
                // Padding as a fraction of the level size. Example: 5 / 4010 horizontally on level
                // 0. The blur methods feed these fractions to setOffset.
                val relativePaddingY = paddingValue / levelHeight
                stepInfo.setRelativePaddingTop(relativePaddingY)
                val relativePaddingX = paddingValue / levelWidth
                stepInfo.setRelativePaddingLeft(relativePaddingX)
                stepInfo.setRelativePaddingRight(relativePaddingX)
                stepInfo.setRelativePaddingBottom(relativePaddingY)
                // The margins are converted into region units with the pixel scale and added on
                // every side. Example: a margin of 20 pixels at scale 2 grows the region by 40 on
                // each edge. Without a region the step region is left as obtained.
                if (region != null) {
                    val stepRegion = stepInfo.region
                    stepRegion.set(region)
                    stepRegion.addMargin(
                        stepInfo.getMarginLeft() * texture.getPixelScaleX(),
                        stepInfo.getMarginTop() * texture.getPixelScaleY(),
                        stepInfo.getMarginRight() * texture.getPixelScaleX(),
                        stepInfo.getMarginBottom() * texture.getPixelScaleY()
                    )
                }
                // The shared request is reused per level: only its region and sampling are
                // replaced before each fetch of the source.
                val sourceTexture = requestSourceAsTexture(
                    request.setRegion(stepInfo.region).setSourceSampling(stepInfo.sourceSample)
                )
                // The draw program copies the fetched source texture into the level frame buffer
                // that was started above.
                val rect = texture.getDrawRect()
                val drawProgram = texture.getDrawProgram()
                rect.enable(drawProgram)
                drawProgram.setUniformImage(sourceTexture)
                rect.draw()
                rect.disable()
                stepInfo.recycle()
            } catch (exception: Exception) {
                exception.printStackTrace()
            } finally {
                levelTexture.stopRecord()
            }
        }

        // Fill the unused levels with the values of the last level
        for (level in texture.getMipMapLevelCount() until 8) {
            val index = level * 4
            val lastIndex = (texture.getMipMapLevelCount() - 1) * 4
            texture.getMipMapDimensions()[index + 0] = texture.getMipMapDimensions()[lastIndex + 0]
            texture.getMipMapDimensions()[index + 1] = texture.getMipMapDimensions()[lastIndex + 1]
            texture.getMipMapDimensions()[index + 2] = texture.getMipMapDimensions()[lastIndex + 2]
            texture.getMipMapDimensions()[index + 3] = texture.getMipMapDimensions()[lastIndex + 3]
        }

        // Recycled only after the loop, because every level reused it.
        request.recycle()

        // The final blur target matches the requested output size, not the padded level sizes.
        frameBufferTexture.setSize(
            sourceVirtualMipMapTexture.getTextureWidth()
            , sourceVirtualMipMapTexture.getTextureHeight()
        )

        return sourceVirtualMipMapTexture
    }

    /**
     * Plain blur over the whole region, done in two passes. The first pass renders the source
     * mipmap into each level of preStepVirtualMipMapTexture with delta (0.5, 0.5). The second
     * renders the pre-step mipmap into frameBufferTexture with delta (-0.5, 0.5), which is
     * perpendicular to the first. The source mipmap must already be built.
     */
    protected fun blurGaussian(blurRadius: Float, regionRect: MultiRect) {
        // The level count passed here must be that of the source mipmap just built, since both
        // passes sample virtual mip textures with this layout.
        gaussianBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.getMipMapLevelCount())
        gaussianBlurProgram.apply {
            use()
            // Maps the requested chunk against the full image rect at the output size. Uniform
            // setup needs use() first, because it applies to the currently used program.
            setChunkWorldCords(regionRect, imageRect
                , sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )

            setUniformTexSize(sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )
            setUniformBlurRadius(blurRadius)

            // The pre-step mipmap copies the source mipmap's size, padding and over-mipmapping
            // factor. The count formula below therefore gives the same level count and the same
            // per-level dimensions as updateSourceAsMipMap.
            val preStep = preStepVirtualMipMapTexture
            val width = sourceVirtualMipMapTexture.getTextureWidth()
            val height = sourceVirtualMipMapTexture.getTextureHeight()
            val texturePadding = sourceVirtualMipMapTexture.getTexturePadding()
            val overmipmapingFactor = sourceVirtualMipMapTexture.getOverMipMappingFactor()

            preStep.setTexturePadding(texturePadding)
            preStep.setOverMipMappingFactor(overmipmapingFactor)
            preStep.setMipMapLevelCount(
                8.butMax(
                    ceil(
                        log2(
                            (((1 shl overmipmapingFactor) * texturePadding + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
                        )
                    ).toInt() + 1
                )
            )
            preStep.setTextureWidth(width)
            preStep.setTextureHeight(height)

            // From here on, level sizes, padding, filters and relative paddings follow the same
            // rules and numbers as in updateSourceAsMipMap.
            val lastStepNeedsMorePadding = overmipmapingFactor > preStep.getMipMapLevelCount()

            for (level in 0 until preStep.getMipMapLevelCount()) {
                val sourceSample = 1 shl level
                val needsMorePadding = lastStepNeedsMorePadding && level == preStep.getMipMapLevelCount() - 1

                val padding = if (needsMorePadding) {
                    (1 shl (overmipmapingFactor - level)) * texturePadding
                } else {
                    texturePadding
                }
                val doublePadding = padding * 2
                val levelWidth = (doublePadding + width / sourceSample).butMin(1)
                val levelHeight = (doublePadding + height / sourceSample).butMin(1)

                val index = level * 4
                preStep.getMipMapDimensions()[index + 0] = levelWidth
                preStep.getMipMapDimensions()[index + 1] = levelHeight
                preStep.getMipMapDimensions()[index + 2] = padding
                preStep.getMipMapDimensions()[index + 3] = doublePadding

                with(preStep.getMipMapTextures()[level] as GlFrameBufferTexture) {
                    if (preStep.getMipMapLevelCount() == 1) {
                        setFilter(GL_LINEAR_MIPMAP_LINEAR)
                    } else if (needsMorePadding) {
                        setFilter(GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        setFilter(GL_LINEAR)
                    }
                }

                val levelTexture = preStep.getMipMapTextures()[level] as GlFrameBufferTexture
                levelTexture.setSize(levelWidth, levelHeight)
                try {
                    levelTexture.startRecord(true)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                    stepInfo.setWidth(levelWidth)
                    stepInfo.setHeight(levelHeight)
                    val scaledPadding = padding * sourceSample
                    stepInfo.setMarginLeft(scaledPadding)
                    stepInfo.setMarginTop(scaledPadding)
                    stepInfo.setMarginRight(scaledPadding)
                    stepInfo.setMarginBottom(scaledPadding)
                    stepInfo.setSourceSample(sourceSample)
                    val paddingValue = padding.toFloat()
                    val relativePaddingY = paddingValue / levelHeight
                    stepInfo.setRelativePaddingTop(relativePaddingY)
                    val relativePaddingX = paddingValue / levelWidth
                    stepInfo.setRelativePaddingLeft(relativePaddingX)
                    stepInfo.setRelativePaddingRight(relativePaddingX)
                    stepInfo.setRelativePaddingBottom(relativePaddingY)
                    // Per level, the relative padding fractions are passed as offsets, so the blur
                    // fills the padded level layout rather than the bare output area.
                    setOffset(
                        stepInfo.getRelativePaddingLeft(),
                        stepInfo.getRelativePaddingTop(),
                        stepInfo.getRelativePaddingRight(),
                        stepInfo.getRelativePaddingBottom()
                    )
                    // First-pass direction; the second pass below flips the sign of x.
                    setUniformDelta(DELTA, DELTA)
                    setUniformImage(sourceVirtualMipMapTexture)
                    // Blits into the level frame buffer that was started above, reading from the
                    // full source virtual mipmap.
                    blitToViewPort()
                    stepInfo.recycle()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    levelTexture.stopRecord()
                }
            }

            // Same padding of unused dimension slots as for the source mipmap, here for the
            // pre-step texture.
            for (level in preStep.getMipMapLevelCount() until 8) {
                val index = level * 4
                val lastIndex = (preStep.getMipMapLevelCount() - 1) * 4
                preStep.getMipMapDimensions()[index + 0] = preStep.getMipMapDimensions()[lastIndex + 0]
                preStep.getMipMapDimensions()[index + 1] = preStep.getMipMapDimensions()[lastIndex + 1]
                preStep.getMipMapDimensions()[index + 2] = preStep.getMipMapDimensions()[lastIndex + 2]
                preStep.getMipMapDimensions()[index + 3] = preStep.getMipMapDimensions()[lastIndex + 3]
            }

            // The second pass reads the pre-step mipmap and writes the unpadded output, so the
            // offsets are reset to zero.
            frameBufferTexture.apply {
                try {
                    startRecord(true)
                    gaussianBlurProgram.setOffset(0f, 0f, 0f, 0f)
                    gaussianBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
                    gaussianBlurProgram.setUniformDelta(-DELTA, DELTA)
                    gaussianBlurProgram.blitToViewPort()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    stopRecord()
                }
            }

        }
    }

    /**
     * Blurs relative to a line through the focus point. A start and an end position, rotated by
     * the focus angle, are set as uniforms, followed by the same two-pass render as blurGaussian.
     */
    protected fun blurLinear(
        blurRadius: Float,
        regionRect: MultiRect,
        scaleContext: TransformedVector
    ) {
        val x = scaleContext.sourcePositionX
        val y = scaleContext.sourcePositionY
        val rotation = scaleContext.sourceRotation
        // Width of the transition band, taken as source height minus source width. Example: 300
        // and 100 give 200.
        val gradientSize = scaleContext.sourceHeight - scaleContext.sourceWidth

        // Start is the focus point and end lies gradientSize above it. Example: focus (500, 500)
        // with a band of 200 gives start (500, 500) and end (500, 300) before rotation.
        this.dualPositionDummy[0] = x
        this.dualPositionDummy[1] = y
        this.dualPositionDummy[2] = x
        this.dualPositionDummy[3] = y - gradientSize
        val trans = Transformation.obtain()
        // Rotating around the start point leaves the start unchanged and swings the end point by
        // the focus rotation.
        trans.setRotate(rotation, x, y)
        trans.mapPoints(this.dualPositionDummy)
        trans.recycle()

        // From here to the end of this method, the setup and both passes match blurGaussian, plus
        // the start and end positions.
        linearBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.getMipMapLevelCount())
        linearBlurProgram.apply {
            use()
            setChunkWorldCords(regionRect, imageRect
                , sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )

            setUniformTexSize(sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )
            setUniformBlurRadius(blurRadius)
            // The positions are read through the outer class because this block runs with the
            // program as receiver.
            setUniformStartPosition(this@RoxFocusOperation.dualPositionDummy[0], this@RoxFocusOperation.dualPositionDummy[1])
            setUniformEndPosition(this@RoxFocusOperation.dualPositionDummy[2], this@RoxFocusOperation.dualPositionDummy[3])

            val preStep = preStepVirtualMipMapTexture
            val width = sourceVirtualMipMapTexture.getTextureWidth()
            val height = sourceVirtualMipMapTexture.getTextureHeight()
            val texturePadding = sourceVirtualMipMapTexture.getTexturePadding()
            val overmipmapingFactor = sourceVirtualMipMapTexture.getOverMipMappingFactor()

            preStep.setTexturePadding(texturePadding)
            preStep.setOverMipMappingFactor(overmipmapingFactor)
            preStep.setMipMapLevelCount(
                8.butMax(
                    ceil(
                        log2(
                            (((1 shl overmipmapingFactor) * texturePadding + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
                        )
                    ).toInt() + 1
                )
            )
            preStep.setTextureWidth(width)
            preStep.setTextureHeight(height)

            val lastStepNeedsMorePadding = overmipmapingFactor > preStep.getMipMapLevelCount()

            for (level in 0 until preStep.getMipMapLevelCount()) {
                val sourceSample = 1 shl level
                val needsMorePadding = lastStepNeedsMorePadding && level == preStep.getMipMapLevelCount() - 1

                val padding = if (needsMorePadding) {
                    (1 shl (overmipmapingFactor - level)) * texturePadding
                } else {
                    texturePadding
                }
                val doublePadding = padding * 2
                val levelWidth = (doublePadding + width / sourceSample).butMin(1)
                val levelHeight = (doublePadding + height / sourceSample).butMin(1)

                val index = level * 4
                preStep.getMipMapDimensions()[index + 0] = levelWidth
                preStep.getMipMapDimensions()[index + 1] = levelHeight
                preStep.getMipMapDimensions()[index + 2] = padding
                preStep.getMipMapDimensions()[index + 3] = doublePadding

                with(preStep.getMipMapTextures()[level] as GlFrameBufferTexture) {
                    if (preStep.getMipMapLevelCount() == 1) {
                        setFilter(GL_LINEAR_MIPMAP_LINEAR)
                    } else if (needsMorePadding) {
                        setFilter(GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        setFilter(GL_LINEAR)
                    }
                }

                val levelTexture = preStep.getMipMapTextures()[level] as GlFrameBufferTexture
                levelTexture.setSize(levelWidth, levelHeight)
                try {
                    levelTexture.startRecord(true)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                    stepInfo.setWidth(levelWidth)
                    stepInfo.setHeight(levelHeight)
                    val scaledPadding = padding * sourceSample
                    stepInfo.setMarginLeft(scaledPadding)
                    stepInfo.setMarginTop(scaledPadding)
                    stepInfo.setMarginRight(scaledPadding)
                    stepInfo.setMarginBottom(scaledPadding)
                    stepInfo.setSourceSample(sourceSample)
                    val paddingValue = padding.toFloat()
                    val relativePaddingY = paddingValue / levelHeight
                    stepInfo.setRelativePaddingTop(relativePaddingY)
                    val relativePaddingX = paddingValue / levelWidth
                    stepInfo.setRelativePaddingLeft(relativePaddingX)
                    stepInfo.setRelativePaddingRight(relativePaddingX)
                    stepInfo.setRelativePaddingBottom(relativePaddingY)
                    setOffset(
                        stepInfo.getRelativePaddingLeft(),
                        stepInfo.getRelativePaddingTop(),
                        stepInfo.getRelativePaddingRight(),
                        stepInfo.getRelativePaddingBottom()
                    )
                    setUniformDelta(DELTA, DELTA)
                    setUniformImage(sourceVirtualMipMapTexture)
                    blitToViewPort()
                    stepInfo.recycle()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    levelTexture.stopRecord()
                }
            }

            for (level in preStep.getMipMapLevelCount() until 8) {
                val index = level * 4
                val lastIndex = (preStep.getMipMapLevelCount() - 1) * 4
                preStep.getMipMapDimensions()[index + 0] = preStep.getMipMapDimensions()[lastIndex + 0]
                preStep.getMipMapDimensions()[index + 1] = preStep.getMipMapDimensions()[lastIndex + 1]
                preStep.getMipMapDimensions()[index + 2] = preStep.getMipMapDimensions()[lastIndex + 2]
                preStep.getMipMapDimensions()[index + 3] = preStep.getMipMapDimensions()[lastIndex + 3]
            }

            // The second pass resets the offsets, flips the delta's x sign and renders the
            // pre-step mipmap into frameBufferTexture, as in blurGaussian.
            frameBufferTexture.apply {
                try {
                    startRecord(true)
                    linearBlurProgram.setOffset(0f, 0f, 0f, 0f)
                    linearBlurProgram.setUniformDelta(-DELTA, DELTA)
                    linearBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
                    linearBlurProgram.blitToViewPort()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    stopRecord()
                }
            }

        }
    }

    /**
     * Blurs relative to a band centered on a rotated line through the focus point. It sets size,
     * gradient size and two line points, then performs the same two passes as blurGaussian.
     */
    protected fun blurMirrored(
        blurRadius: Float,
        regionRect: MultiRect,
        scaleContext: TransformedVector
    ) {
        val x = scaleContext.sourcePositionX
        val y = scaleContext.sourcePositionY
        val rotation = scaleContext.sourceRotation
        // The source width becomes the size uniform, and the band width is again source height
        // minus source width.
        val dynamicSize = scaleContext.sourceWidth
        val gradientSize = scaleContext.sourceHeight - scaleContext.sourceWidth

        // The points lie 1000 units left and right of the focus point. After rotation around that
        // point, they mark a segment centered on it that follows the focus angle.
        this.dualPositionDummy[0] = x - 1000f
        this.dualPositionDummy[1] = y
        this.dualPositionDummy[2] = x + 1000f
        this.dualPositionDummy[3] = y

        val trans = Transformation.obtain()
        trans.setRotate(rotation, x, y)
        trans.mapPoints(this.dualPositionDummy)
        trans.recycle()

        mirroredBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.getMipMapLevelCount())
        mirroredBlurProgram.apply {
            use()
            setChunkWorldCords(regionRect, imageRect
                , sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )

            setUniformTexSize(sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )
            setUniformBlurRadius(blurRadius)
            // Size and gradient size go to the program unchanged; the start and end uniforms take
            // the rotated points.
            setUniformSize(dynamicSize)
            setUniformGradientSize(gradientSize)
            setUniformStartPosition(this@RoxFocusOperation.dualPositionDummy[0], this@RoxFocusOperation.dualPositionDummy[1])
            setUniformEndPosition(this@RoxFocusOperation.dualPositionDummy[2], this@RoxFocusOperation.dualPositionDummy[3])

            // The pre-step mipmap build and the second pass match blurGaussian step for step.
            val preStep = preStepVirtualMipMapTexture
            val width = sourceVirtualMipMapTexture.getTextureWidth()
            val height = sourceVirtualMipMapTexture.getTextureHeight()
            val texturePadding = sourceVirtualMipMapTexture.getTexturePadding()
            val overmipmapingFactor = sourceVirtualMipMapTexture.getOverMipMappingFactor()

            preStep.setTexturePadding(texturePadding)
            preStep.setOverMipMappingFactor(overmipmapingFactor)
            preStep.setMipMapLevelCount(
                8.butMax(
                    ceil(
                        log2(
                            (((1 shl overmipmapingFactor) * texturePadding + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
                        )
                    ).toInt() + 1
                )
            )
            preStep.setTextureWidth(width)
            preStep.setTextureHeight(height)

            val lastStepNeedsMorePadding = overmipmapingFactor > preStep.getMipMapLevelCount()

            for (level in 0 until preStep.getMipMapLevelCount()) {
                val sourceSample = 1 shl level
                val needsMorePadding = lastStepNeedsMorePadding && level == preStep.getMipMapLevelCount() - 1

                val padding = if (needsMorePadding) {
                    (1 shl (overmipmapingFactor - level)) * texturePadding
                } else {
                    texturePadding
                }
                val doublePadding = padding * 2
                val levelWidth = (doublePadding + width / sourceSample).butMin(1)
                val levelHeight = (doublePadding + height / sourceSample).butMin(1)

                val index = level * 4
                preStep.getMipMapDimensions()[index + 0] = levelWidth
                preStep.getMipMapDimensions()[index + 1] = levelHeight
                preStep.getMipMapDimensions()[index + 2] = padding
                preStep.getMipMapDimensions()[index + 3] = doublePadding

                with(preStep.getMipMapTextures()[level] as GlFrameBufferTexture) {
                    if (preStep.getMipMapLevelCount() == 1) {
                        setFilter(GL_LINEAR_MIPMAP_LINEAR)
                    } else if (needsMorePadding) {
                        setFilter(GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        setFilter(GL_LINEAR)
                    }
                }

                val levelTexture = preStep.getMipMapTextures()[level] as GlFrameBufferTexture
                levelTexture.setSize(levelWidth, levelHeight)
                try {
                    levelTexture.startRecord(true)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                    stepInfo.setWidth(levelWidth)
                    stepInfo.setHeight(levelHeight)
                    val scaledPadding = padding * sourceSample
                    stepInfo.setMarginLeft(scaledPadding)
                    stepInfo.setMarginTop(scaledPadding)
                    stepInfo.setMarginRight(scaledPadding)
                    stepInfo.setMarginBottom(scaledPadding)
                    stepInfo.setSourceSample(sourceSample)
                    val paddingValue = padding.toFloat()
                    val relativePaddingY = paddingValue / levelHeight
                    stepInfo.setRelativePaddingTop(relativePaddingY)
                    val relativePaddingX = paddingValue / levelWidth
                    stepInfo.setRelativePaddingLeft(relativePaddingX)
                    stepInfo.setRelativePaddingRight(relativePaddingX)
                    stepInfo.setRelativePaddingBottom(relativePaddingY)
                    setOffset(
                        stepInfo.getRelativePaddingLeft(),
                        stepInfo.getRelativePaddingTop(),
                        stepInfo.getRelativePaddingRight(),
                        stepInfo.getRelativePaddingBottom()
                    )
                    setUniformDelta(DELTA, DELTA)
                    setUniformImage(sourceVirtualMipMapTexture)
                    blitToViewPort()
                    stepInfo.recycle()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    levelTexture.stopRecord()
                }
            }

            for (level in preStep.getMipMapLevelCount() until 8) {
                val index = level * 4
                val lastIndex = (preStep.getMipMapLevelCount() - 1) * 4
                preStep.getMipMapDimensions()[index + 0] = preStep.getMipMapDimensions()[lastIndex + 0]
                preStep.getMipMapDimensions()[index + 1] = preStep.getMipMapDimensions()[lastIndex + 1]
                preStep.getMipMapDimensions()[index + 2] = preStep.getMipMapDimensions()[lastIndex + 2]
                preStep.getMipMapDimensions()[index + 3] = preStep.getMipMapDimensions()[lastIndex + 3]
            }

            frameBufferTexture.apply {
                try {
                    startRecord(true)
                    mirroredBlurProgram.setOffset(0f, 0f, 0f, 0f)
                    mirroredBlurProgram.setUniformDelta(-DELTA, DELTA)
                    mirroredBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
                    mirroredBlurProgram.blitToViewPort()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    stopRecord()
                }
            }

        }
    }

    /**
     * Blurs relative to the focus point alone: only a start position, size and gradient size are
     * set, with no rotation, followed by the same two passes as blurGaussian.
     */
    protected fun blurRadial(
        blurRadius: Float,
        regionRect: MultiRect,
        scaleContext: TransformedVector
    ) {
        val x = scaleContext.sourcePositionX
        val y = scaleContext.sourcePositionY
        // Example: a source width of 100 and height of 300 give a size of 100 and a gradient size
        // of 200.
        val dynamicSize = scaleContext.sourceWidth
        val gradientSize = scaleContext.sourceHeight - scaleContext.sourceWidth

        radialBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.getMipMapLevelCount())
        radialBlurProgram.apply {
            use()
            setChunkWorldCords(regionRect, imageRect
                , sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )

            setUniformTexSize(sourceVirtualMipMapTexture.getTextureWidth()
                , sourceVirtualMipMapTexture.getTextureHeight()
            )
            setUniformBlurRadius(blurRadius)
            setUniformSize(dynamicSize)
            setUniformGradientSize(gradientSize)
            // Only the focus point is passed; unlike the linear and mirrored modes, no end
            // position is set.
            setUniformStartPosition(x, y)

            // The pre-step mipmap is laid out exactly like the source mipmap, as in blurGaussian.
            val preStep = preStepVirtualMipMapTexture
            val width = sourceVirtualMipMapTexture.getTextureWidth()
            val height = sourceVirtualMipMapTexture.getTextureHeight()
            val texturePadding = sourceVirtualMipMapTexture.getTexturePadding()
            val overmipmapingFactor = sourceVirtualMipMapTexture.getOverMipMappingFactor()

            preStep.setTexturePadding(texturePadding)
            preStep.setOverMipMappingFactor(overmipmapingFactor)
            preStep.setMipMapLevelCount(
                8.butMax(
                    ceil(
                        log2(
                            (((1 shl overmipmapingFactor) * texturePadding + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
                        )
                    ).toInt() + 1
                )
            )
            preStep.setTextureWidth(width)
            preStep.setTextureHeight(height)

            val lastStepNeedsMorePadding = overmipmapingFactor > preStep.getMipMapLevelCount()

            for (level in 0 until preStep.getMipMapLevelCount()) {
                val sourceSample = 1 shl level
                val needsMorePadding = lastStepNeedsMorePadding && level == preStep.getMipMapLevelCount() - 1

                val padding = if (needsMorePadding) {
                    (1 shl (overmipmapingFactor - level)) * texturePadding
                } else {
                    texturePadding
                }
                val doublePadding = padding * 2
                val levelWidth = (doublePadding + width / sourceSample).butMin(1)
                val levelHeight = (doublePadding + height / sourceSample).butMin(1)

                val index = level * 4
                preStep.getMipMapDimensions()[index + 0] = levelWidth
                preStep.getMipMapDimensions()[index + 1] = levelHeight
                preStep.getMipMapDimensions()[index + 2] = padding
                preStep.getMipMapDimensions()[index + 3] = doublePadding

                with(preStep.getMipMapTextures()[level] as GlFrameBufferTexture) {
                    if (preStep.getMipMapLevelCount() == 1) {
                        setFilter(GL_LINEAR_MIPMAP_LINEAR)
                    } else if (needsMorePadding) {
                        setFilter(GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        setFilter(GL_LINEAR)
                    }
                }

                val levelTexture = preStep.getMipMapTextures()[level] as GlFrameBufferTexture
                levelTexture.setSize(levelWidth, levelHeight)
                try {
                    levelTexture.startRecord(true)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                    stepInfo.setWidth(levelWidth)
                    stepInfo.setHeight(levelHeight)
                    val scaledPadding = padding * sourceSample
                    stepInfo.setMarginLeft(scaledPadding)
                    stepInfo.setMarginTop(scaledPadding)
                    stepInfo.setMarginRight(scaledPadding)
                    stepInfo.setMarginBottom(scaledPadding)
                    stepInfo.setSourceSample(sourceSample)
                    val paddingValue = padding.toFloat()
                    val relativePaddingY = paddingValue / levelHeight
                    stepInfo.setRelativePaddingTop(relativePaddingY)
                    val relativePaddingX = paddingValue / levelWidth
                    stepInfo.setRelativePaddingLeft(relativePaddingX)
                    stepInfo.setRelativePaddingRight(relativePaddingX)
                    stepInfo.setRelativePaddingBottom(relativePaddingY)
                    setOffset(
                        stepInfo.getRelativePaddingLeft(),
                        stepInfo.getRelativePaddingTop(),
                        stepInfo.getRelativePaddingRight(),
                        stepInfo.getRelativePaddingBottom()
                    )
                    setUniformImage(sourceVirtualMipMapTexture)
                    setUniformDelta(DELTA, DELTA)
                    blitToViewPort()
                    stepInfo.recycle()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    levelTexture.stopRecord()
                }
            }

            for (level in preStep.getMipMapLevelCount() until 8) {
                val index = level * 4
                val lastIndex = (preStep.getMipMapLevelCount() - 1) * 4
                preStep.getMipMapDimensions()[index + 0] = preStep.getMipMapDimensions()[lastIndex + 0]
                preStep.getMipMapDimensions()[index + 1] = preStep.getMipMapDimensions()[lastIndex + 1]
                preStep.getMipMapDimensions()[index + 2] = preStep.getMipMapDimensions()[lastIndex + 2]
                preStep.getMipMapDimensions()[index + 3] = preStep.getMipMapDimensions()[lastIndex + 3]
            }

            // The final pass writes the blurred output into frameBufferTexture with zero offsets
            // and the flipped delta.
            frameBufferTexture.apply {
                try {
                    startRecord(true)
                    radialBlurProgram.setOffset(0f, 0f, 0f, 0f)
                    radialBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
                    radialBlurProgram.setUniformDelta(-DELTA, DELTA)
                    radialBlurProgram.blitToViewPort()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    stopRecord()
                }
            }

        }
    }

    companion object {
        /**
         * Public divisor shared by the maximum blur radius in doOperation and the mip factor in
         * updateSourceAsMipMap.
         */
        const val MAX_BLUR_RADIUS_DIVIDER = 20
        /**
         * Export-mode padding per mip level, in level pixels, and the divisor for the
         * over-mipmapping factor.
         */
        private const val EXPORT_BLUR_STEPS = 5
        /**
         * Magnitude of both delta components: the first pass uses (0.5, 0.5) and the second (-0.5,
         * 0.5).
         */
        private const val DELTA = 0.5f
    }
}
