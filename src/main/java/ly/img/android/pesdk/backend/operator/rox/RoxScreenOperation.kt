/*
 * Draws the edited image onto the editor stage as a final GL operation, without producing an
 * output texture of its own. doOperation maps the visible stage rectangle back into source
 * coordinates and requests that region as a preview texture. It then samples a small square of
 * pixels around the pipette for the color picker, draws the texture with the canvas
 * transformation, and overlays the branding image when the product has branding. renderToBuffer
 * wraps the same drawing in an offscreen framebuffer. The pipette sampling reuses one ARGB array
 * and one RawBitmap across frames, and the editor and pipette states are resolved from the state
 * handler.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.IMGLYProduct
import ly.img.android.PESDK
import ly.img.android.opengl.RawBitmap
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlBitmapTexture
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import kotlin.math.roundToInt

class RoxScreenOperation() : RoxGlOperation() {
    companion object {
        /**
         * Padding in pixels around the pipette point. At a display density of 2.0 this is 7 * 2 =
         * 14, so the preview square is 14 * 2 + 1 = 29 pixels wide with the picked pixel at its
         * centre.
         */
        private val COLOR_PICKER_COLOR_PADDING =
            (PESDK.getAppResource().displayMetrics.density * 7).roundToInt()
        private val COLOR_PICKER_PREVIEW_SIZE = COLOR_PICKER_COLOR_PADDING * 2 + 1
        /**
         * Base64 image data that brandingTexture decodes with decodeBase64BitmapWithPixelSize the
         * first time it is used.
         */
        private const val BRANDING_LOGO_DATA = "iVBORw0KGgoAAAANSUhEUgAAA/wAAACNCAMAAAA96YEwAAAAIVBMVEV+fn4GBgZMaXFjY2N4eHg4ODgZGRkmJiYODg5LS0sKCgqY4t97AAAAC3RSTlOA8gCOEbDUwuSf7D4tY80AAA/1SURBVHja7N3hmpo8EEDhpNOZzOT+L/hTXHcWorh8ah/F8/7ZulrLw5EQAW35U/Cx/lD/c7Hpf7a/BQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAI8iVkB9fCDxSn/q4xNZrZf6h/Gi+ACN+h9M68HQX73WKgXUx25Jr5O2jH+gBdTHrif94dk/4x9/Bepjr3SqLJ4jfVg98sMPL6A+djzt86+fNY5/aKf4UYK3fdTHjrWv6lNslxI+xddyMN0F6mOX5JC45QzQWj3oWibG2z7qY0c0Fsd7uuRuYGL5Cy7/oD7249Db9Bw4Zid0rB70+Hk0qBdQH/sgdWIqX8F9cc5X8rZwzIf62I+oZ6bTDV3c2coJx3yoT/190ekU7kn35blcm4/2XqtKRGhECHsB6uNd5WEcUatfdDjva983tNeZ7tbYF1Af75u/ndraVLTM6XmuJ63XEQeAqY83NJy9lf795+Snwq2O+LAH9QvemGVBOY3z4+Av4fWom+r53Z5IROMQEPXxvjzz54nc5eBfj+xcmjO/1Kf+bvKvXb/Zvi/0SlzzRX3q7y2/lkHk9d1LnTd91Mcu8vv4Hi4/3zXiQ57UL9hJ/noxv2f9hcbXO1Af+zje2zP/cKr3EmfeR328Mbsx8cuLvB497xNtrWl5tu2LEtqaBvWfUz+pubvFyn1C/X+YX8tCy8YPnvfJa3wp5LgoUSdK/WfUT1JPylI2cOo/keihee+nK7X7uCnK9aFf7jzaq6+z8evsWtX27Pwi8hH140Cu/1rrpK8Uceo/q3zzumS/H/r1N6uo+Q+WHwR56lpO5iO5NQ7ZMxdM2vnLcDUXJGy+llTKgvr8uFtYry4vXV88n3Nc17G+gbc6Meo/uH6mH3W58p1uI68HHmVN1CVv8u82fr11Ofq4KJk/nhHfauqak+8lizKz/F6N42175frZPi7O9WN9A7c6adR/eH2rya3pifVc3fnALuttLTauf5c717KE6o2/lVlHrQxslt/rRPLf05DyCNrrTFzJP15TV2f5xd+hfm5uYxIfNvBNGz/1rdyZ35vK6jQvhnbJv78Gosm2wbfLsJa30BxCbrGbY/9yHMpbPr+zPWwi0q1ps/5zRzvV/OI9B8n5/nK+vC6vXt8u7dn7V4RcHVHS+LBrqH/PcrS4fBTHFolXJnVR4sbsr618CLxv3/i3DhpeL4ibTxnaNBb7OCt3k9lsT73qlZFdPV+AuRA+q99fvn7u5NP8IJ/EQbkoW11B/f9tPLKbbWK4dWXNWs5l2trgO5IffcsGWweNXkddNjzlA/OPI3ZcGdlzrc4WwmYbVbx+fc3ayw2t3dxSbkWm/j1vh/pa1dwTrP7PLnkUw2V15teOrJ5p9vWyVT3Z8FBrP8T1l9pzz0jK1WoyroeYvx71lD8XSN+gvow721jdqDc8jvr3LYqunMHJxNfj2Hyg0pWZl+aRikm7Y0y9OWiMWWP7Uz7hjGQmvL42k85ecy1vxJvWn9gvo+utEZ76/7F3dkuOqzAQHpdKf7z/A59KMpsONIZK7cWJs+qLrfFiG4cPZCwJ+y9k9GvpQU+OZYZHkyGE4TuHL3jYmFohKTKtCGkiu4mYSKbI5v7Bp5f5Kff4Bdc2U+ZsFqSrjsEjp71ehCLM4xegT0OdxqNQHq2om5nKPAUg3Qy5InycuUrRX4o9uVzwrDJsqnYDSJbK9sY3aPD78+WQkZx+dlczlOTTHdraywHpDWkEK/x8/tAhxUssbud5bHg8q2vx2g8D9Q2dUH8/bWtb/GTZqUmlOxZhnkvQh3ePU3dAxzgM3pRTAMSHEDmkhiLLov+28efgrhxLNR2vtcneb4PBD5sKqs42dwx82Cxsk0GRXOp8pGzIO+oOdBisvhEaeinXhyPbnRH3ulji12nb6cuxCbfRNegDPwfwQMcICGQ9SuoPgAFp0X/X+HNalx0bhfZo8txv0zlW+/PDbFMiA4RoMIdtOJ5oHGvaZyBwihftFSeHmgwxo3kw0nBpm7sCzuZDipdfiD5wJyfscwZvrjJy7NQsSCOMRX8lTt/iXI/snPTmvRp+N+jv5n0wpYpWblPYEpwXeGaL/djgty39aYoX7eZnh9rwjDu/5fgynS2nHKwLBeMWewX6nKcXs2HmGMQLkCQ9PyyL/lqw8fNcD7h+EADi56zIVfSBja+/4InT7J95odPg11OQQt2LfzwrOZSoHCLO8yONLpjrNJl7xeUEPw79rTovQp9n9ol2nJoClp6PVcNJqKjob+WolJH5MFtjuhn3JllkHZDx1ddbdgMse+Y0jpbe1aNrfQ8kpfemP1yf5/GuZ7SAhq7WXN16kyFdDpo9z2HZd7dwXJvN8MuZ85vaau6W0n7YxOOn6nXoY7jTaCQHQD6JCzy9R/aILQX+nb5Hqby4BKXo7yRtEfBB1eQe6vMM8/HvOrtbb0I7+6v1NYEPpfVzuZBXS6CUjzWW4kDsCrGj+bBudkdhX/ZJY2fvnk6G25CnZE6ag5+XYdl3+O1emV+BPoSRwO6/boAbtsZd0eQdu26AS98Xiv5WenY6RcuTe4j2W9FfLByVGY/oXQVCXkJO8EMhZ5QeLOseR8jaM2+du56Mlq1SV5zI4S4b8Md8Z8NFRGD7GvTRWjrx7svMMDiqpFEVP0QrMdq7sxT9rRBCmLsa9+4hRytus6sh5eGe/CDHfruFaW6zxAJZrSniPhPMG5Urd1m+1P2qgzRyElOKF8d/0W3ySvRx4f7SVDmG4clow/rTEEOZkU8JVVjR38rJbnfGnq+E5Wv6x0x+7guyoYkJN/ak3sXBpTypHBaDKmf8Br582Sime8i+A+Qm89N6/EiivwJ9bi7FIOMBbtMbbtCOMBOKwcc35qK/Fp6zZRsJksYmjV2VLNl7cJ230MTUFbgw5imEuvDMorbtO9zANwl3t+1vrDoQn7gt/Cz+iz+RR3cN+t2IQMtNqbazuR4ODFV1a3CoUQIpBn/RPxUi6eEn1l84d2les6CAlYs3lPjMFOj0bp6Twe/kUSI88M5AurDnTrxpsTcbG+dbyp6QOM1edD5tStSajyvzi9Afm09Wqb4YxZO4QGweHZm+Ff09fRPkHkwjQUDMD4gUCdoO/mYq5AoiU3B6jzDek7sU8PATIe9ElTN+2Om9sdnhh3JMR9D5Ll2KlwQu7MPpM2aMExrgPIpt4bXnKeJB5yz6e/p49NOTt7pgFhjYpraM9RNfyEOzXpG0hQ0a/GwZEoSZrBMORsr4A4W02BubhP/Ntd861MhQlVO8BBP1T6c/sHP4cTaDnx1p85UFPPhxnBd9EtPHeuzm2etukPKmh3XX9UIw0qr9uZUNW4vJFVuGRA1sm42q5534lFPeQfjPjQ03xsKlDss+3wG1YvncJej3DWYKFjTAeRS3VcwmVHbZ40V/Q987389asV0Ithv8GwSxGPywr8OewG/sYMKuvqibTykLXzCVsrHZ42dv7tSfloOJCzSFX4H+MI4bmHKODyJ9ixQATb0phTMNaBFv0d/QpwDEQrlfCPbO+5e5HWdJHUrzNNrg+NEsnrvD3xYpXsr4ubuBDZitBScvLPv5KrAcUiDy4+lDxnF2zshIbHCs9yCMoD2dwbeiv+bRpCe4lG0WgnHBfBRzjUFbbEMTSHGlXMaHoketV5q+keIl8+5mM9fwHoLCsq+eCvEAiAe/z6ePa4eUKxU0OmW1cOYOtErwK/ob2990vBaZyrspkb/xSjg2vszNFoPfaP5w/hSWNO+jstNXyPobKV64DU2qb+/gx2Gw7JC0bjHkGJa2K9DvkaCJCRWatQkQYD0QcdRwND+aw4o+iSWGkDuFGhmtUQBo/8HWhfHdJPgBvtAWu/cbjsRKC6PuBVEv0eMd/DYzU0GTkq0UnVuJ5xjWcboC/3T60AHp9K4tr4vlVNJfnjcERH4/DyLpbfDNP35M2lH0d8KviiTEECFHAGhv/HmWBFErg1S70Qa3llinyWspRADggR8rQbHrKO0XgiZ1Naz6kBf8dtvE9tDdlCclLCXb7mcpXtlwVg4Fo2t8MH3I6J35PZ2Gb3aS2iF9oL+NaaIoQC1Ff6MMmH8Dl7U7R0/qZV/wxvhyrs5TfX+hjiOgrcyYUoaXrwRhdUfZcBLhQxfTF27JSDRkw0+iO6/YLCqWKMfBn0sf8pELIc8FESGQQxIOSYv+Uqik6cJyc8+gXI9lv8jFTMh48PNKTUYK3EgHHBXb7zTyQag8T/GfnbVR2PGsicJTbhNXo/xxz1+pB58GoWBUFB9Ln0unN4E4H+AOyCe45DSBXIv+VsjvUFt/kk3X2ZySavTNJorDkTiHmnJ4CSmK+DUvUMgev3Tntueh3fm8P33gUpn+PsUr+SfRCbmUQsH4Zf7R9CEB2rlRiHFEGtDZHKX2PwNq+VP0of0Kg823WOle4Co3CyaS6hZohr9I8EPjOKPD42nPQ6bv+jRZf6SVYDi6oYMivyLQcNPk+vYpXhLUS8/xO4fiuPX0g+kzap4ceF99dzk2tFIavziYcTSXn6L/1uxvnZufCwtGa3agnTEcKoanBU+lQPoDoUT7XsxvSPOD1cbzN6XKDbjpynC34X6o61iPeFAvneJHU5LPnR78Ppc+JOrurkkF6Rbhgv0s4s+Z0uK3DKUWEeaoqit5fMmn6L+jnC0qWvh3Y4o+T06uqquy7FrHzJQ+weTOx98KOusoia81QaIs6bqeufaVo8S0u5ABCeqjCldMRP1eaY6HQTk7Hqftjvkc+h+iov+m9Nxc+aTIe/L3Jij9Lyr6pb+ULcIT82+ImUimZt6PLBX90uUExrkw/Ywfqx4Kf9EvXXve1/amH8rCX/SL/nfIwHid4QH8rfAX/aL/zfM+O11CHa9/lop+6bvmfRIUtITBL/xFv+h/p7cXiQw69QNZTfyKftG/vtqMsWJl9CxXUwt/0S/6l1fSQ5+o/dr9nM385OU/vfAX/dIlhYTkCPsVFjElVnDSU2LhL/pF//KyY6rQs9TPuJfKH/z+Uyr6pUvKg9ljdVSbrcHG0iMr/EW/dGVJqro/FtA53L/08gZ644LGrbRU9EvXFwdvbfLSRVV7fZVaqeiXrix252LT+E2NonE8VAs6i37pW9TZc7E+1yNRKnov+ykV/dLFxVkceF9Rzt/pJukV6yn6pS9b5gXDHw0PflqPeUW/9P0+H/GXd5vGnb+0Suso+qXv1SOrU7w935jtxy91KxdP0S99uc9Hvb2+ctsef+pRWR1Fv/TNMvocgcQNvLRav130S18t7eCDf5S/p+iXvlsC+N3nG2ra9y8oi/4/rWgu1CfaUdO+ol/6doF9z7+Vr7fol/5FZaslXEW/VLeEUtEvlUqlUqlUKpVKpVLpv/bpgAYAGIZhWFWNP+bzeG0KUQAAAAAAAAAAAAAAAAAAAAA+cWFYw6qr+Xdd0/YYVfV3tSkwyPww6wE2z9kmu1aA2QAAAABJRU5ErkJggg=="
    }

    init {
        // doOperation draws straight to the bound target and returns null, so there is no result
        // to cache. This matches the zero memory factor below.
        canCache = false
    }

    private val showState by stateHandlerResolve<EditorShowState>()
    private val colorPipetteState by stateHandlerResolve<ColorPipetteState>()

    private val screenShape by RoxOperation.SetupInit { GlRect() }
    private val offscreenTexture by RoxOperation.SetupInit { GlFrameBufferTexture() }
    private val magnifierTexture by RoxOperation.SetupInit { GlFrameBufferTexture() }
    private val shapeDrawProgram by RoxOperation.SetupInit { GlProgramShapeDraw() }

    /**
     * Both branding members are lazy, so the data is decoded and the GL objects are created only
     * on a frame where the product has branding.
     */
    private val brandingTexture by lazy {
        GlBitmapTexture(BRANDING_LOGO_DATA.decodeBase64BitmapWithPixelSize())
    }
    private val brandingShape by lazy {
        // The texture shape covers half the texture width at full height. It uses the left half by
        // default, or the right half when the product is VESDK, and it is flipped vertically.
        GlRect().also { rect ->
            val r = MultiRect.obtain(
                0f,
                0f,
                brandingTexture.getWidth() / 2f,
                brandingTexture.getHeight().toFloat()
            ).apply {
                if (showState.product == IMGLYProduct.VESDK) {
                    offsetTo(width, 0f)
                }
                flipVertical()
            }
            rect.setTextureShape(r, width = brandingTexture.getWidth(), height = brandingTexture.getHeight())
            r.recycle()
        }
    }

    /**
     * These buffers are sized once for the preview square, for example 29 * 29 = 841 ints, and are
     * overwritten on every sampling call.
     */
    private val argbBuffer = IntArray(COLOR_PICKER_PREVIEW_SIZE * COLOR_PICKER_PREVIEW_SIZE)
    private val rawBitmap = RawBitmap(COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

    /**
     * Runs only while the pipette is in edit mode and always after the source texture for this
     * frame has been obtained, because it samples that texture.
     */
    private fun updateMagnifierIfNeeded(g: GlTexture) {
        if (colorPipetteState.isInEditMode()) {
            // Reading the dirty flag also clears it, so only the first sampling after a change
            // forces an exact color take.
            val forceTake = colorPipetteState.getAndRemoveColorDirtyFlag()

            // Pixels are read through a framebuffer texture. Any other texture is copied into a
            // reused one on each call.
            val texture = when (g) {
                is GlFrameBufferTexture -> g
                else -> magnifierTexture.apply {
                    setFilter(GLES20.GL_LINEAR)
                    copyFrom(g)
                }
            }

            val leftRightPadding = COLOR_PICKER_COLOR_PADDING
            val x = (colorPipetteState.positionX.roundToInt() - leftRightPadding)
            // readPixels counts rows from the bottom, so the y position is flipped. With texture
            // height 1000, positionY 200 and padding 14, the read starts at row 1000 - 1 - 200 -
            // 14 = 785. With positionX 100.4 the read starts at column 100 - 14 = 86.
            val y = (texture.height - 1f - colorPipetteState.positionY)
                .roundToInt() - leftRightPadding

            texture.readPixels(
                rawBitmap,
                x,
                y,
                COLOR_PICKER_PREVIEW_SIZE,
                COLOR_PICKER_PREVIEW_SIZE
            )

            rawBitmap.copyToArray(argbBuffer)
            colorPipetteState.setPreview(
                argbBuffer,
                COLOR_PICKER_PREVIEW_SIZE,
                COLOR_PICKER_PREVIEW_SIZE
            )
            // A pending dirty flag takes the color straight from the new preview. Otherwise the
            // state updates its smoothed color from the preview.
            if (forceTake) {
                colorPipetteState.takeColorFromPreview()
            } else {
                colorPipetteState.updateSmoothColor()
            }
        }
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Renders one preview frame into the reused offscreen framebuffer and returns it. Any
     * exception is printed rather than thrown, and end() still runs in finally, so the texture is
     * returned even after a failed frame.
     */
    fun renderToBuffer(): GlFrameBufferTexture {
        val texture = offscreenTexture
        try {
            texture.begin(true)
            val request = Request.obtain().apply {
                setIsPreviewMode(true)
            }
            doOperation(request)
            request.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            texture.end()
        }
        return texture
    }

    override val estimatedMemoryConsumptionFactor: Float = 0f

    /**
     * Returns null because drawing goes to whatever framebuffer is currently bound, which is
     * offscreenTexture when called from renderToBuffer. Objects taken during the frame are
     * attached to the mark m, which is recycled once at the end.
     */
    override fun doOperation(requested: Requested): GlFrameBufferTexture? {
        val m = RecyclerMark.obtain()
        val transformation = showState.obtainCanvasTransformation().also {
            // Attaches the transformation to the mark's chain, so the recycle of m at the end of
            // the method covers it.
            m.last setAlsoRecyclable it
            m.last = it
        }

        // The stage rectangle is mapped through the inverted canvas transformation and then
        // rounded outward. This gives the whole-pixel source region that is visible on screen.
        val region = MultiRect.obtainIn(m, 0, 0, showState.stageWidth, showState.stageHeight).apply {
            // Map the stage region into source coordinates
            mapRectWith(transformation.obtainInvertedIn(m))

            // Pixel align source region
            roundOut()
        }

        val request = Request.generateSourceRequest(requested).apply {
            setIsPreviewMode(true)
            this.region = region
            // Source sampling is the inverse of the canvas scale, passed through butMin(1f). For
            // example, a scale of 4 gives 0.25 before that call.
            this.sourceSampling = (1f / transformation.scale).butMin(1f)
        }
        // The request is recycled as soon as the texture is returned; only g is used after this
        // point.
        val g = requestSourceAsTexture(request).apply {
            request.recycle()
        }

        updateMagnifierIfNeeded(g)

        // The on-screen shape is rebuilt each frame from the source region and transformation, so
        // panning or zooming needs no separate update.
        screenShape.updateShape(region, transformation)
        screenShape.use(shapeDrawProgram) {
            shapeDrawProgram.setUniformImage(g)
            draw()
        }

        if (showState.product.hasBranding()) {
            // The drawn size is one third of the half-texture width and one third of the texture
            // height, scaled by uiDensity. With a uiDensity of 2 it is offset 24 pixels from the
            // stage's top-left corner.
            val brandingRect = MultiRect.obtain(
                0f,
                0f,
                brandingTexture.getWidth() / 6f * uiDensity,
                brandingTexture.getHeight() / 3f * uiDensity
            ).apply {
                val inset = 12
                offset(inset * uiDensity, inset * uiDensity)
            }.also {
                m.last setAlsoRecyclable it
                m.last = it
            }

            // The rect is given in stage pixels, so the stage width and height are passed as the
            // shape's reference size.
            brandingShape.setShape(brandingRect, width = showState.stageWidth, height = showState.stageHeight)
            brandingShape.use(shapeDrawProgram) {
                shapeDrawProgram.setUniformImage(brandingTexture)
                draw()
            }
        }

        // Recycles every object attached to m during this frame, including the region, the
        // transformation and the branding rect.
        m.recycle()
        return null
    }
}
