/*
 * Applies the filter selected in FilterSettings to the source texture, using one of three GL
 * programs: 3D LUT, duotone or hatch. doOperation first compares the selected filter with the
 * cached currentFilter and assigns a new LUT bitmap only when a LUT filter becomes selected. It
 * then renders the source through the matching program into its own frame buffer. Any other filter
 * type leaves currentFilter null, and the source comes back unchanged. glSetup clears the cache,
 * so the LUT is assigned again after setup.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.FilterAssetHatch
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone
import ly.img.android.pesdk.backend.opengl.programs.GlProgramHatch
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxFilterOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val lutProgram by SetupInit { GlProgram3DLut() }
    private val hatchProgram by SetupInit { GlProgramHatch() }
    private val duoToneProgram by SetupInit { GlProgramDuoTone() }

    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            setTextureParams(GLES20.GL_LINEAR)
        }
    }
    private val lutTexture by SetupInit {
        GlImageTexture().apply {
            setTextureParams(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    private val filterSettings by lazy {
        stateHandler.getStateModel(FilterSettings::class.java)
    }

    /**
     * This is the last filter prepared for rendering. A null value means there is no supported
     * filter, and doOperation then returns the source texture as is.
     */
    private var currentFilter: FilterAsset? = null

    override fun doOperation(requested: Requested): GlTexture {

        val showRequest = Request.generateSourceRequest(requested)
        val source = requestSourceAsTexture(showRequest).also { showRequest.recycle() }

        val filterToApply = filterSettings.filter

        // The LUT bitmap is assigned only when the selection changes. If an unsupported filter is
        // selected, currentFilter stays null, so this branch runs again on every call for as long
        // as that filter stays selected.
        if (currentFilter != filterToApply) {
            currentFilter = filterToApply
            // Only the LUT filter needs texture data. Hatch and duotone are drawn from uniform
            // parameters alone.
            when (filterToApply) {
                is LutColorFilterAsset -> lutTexture.loadBitmap = filterToApply.lutBitmap
                is FilterAssetHatch,
                is DuotoneFilterAsset -> {
                }
                else -> {
                    currentFilter = null
                }
            }
        }

        currentFilter.also { filter ->
            if (filter != null) {
                frameBufferTexture.using(source) {

                    when (filter) {
                        is LutColorFilterAsset -> {
                            lutProgram.setUseDynamicInput(source.onTexturesIsDynamic)
                            lutProgram.use()
                            lutProgram.setUniformLutTexture(lutTexture)
                            lutProgram.setUniformHTileCount(filter.horizontalTileCount)
                            lutProgram.setUniformVTileCount(filter.verticalTileCount)

                            // Intensity is read from the settings on every render rather than
                            // cached, so changing it takes effect without a filter change.
                            lutProgram.setUniformIntensity(filterSettings.intensity)
                            lutProgram.setUniformTexRes(filter.textureSize)

                            lutProgram.setUniformImage(source)
                            lutProgram.blitToViewPort()
                        }
                        is DuotoneFilterAsset -> {
                            duoToneProgram.setUseDynamicInput(source.onTexturesIsDynamic)
                            duoToneProgram.use()
                            duoToneProgram.setUniformLight(filter.lightColor)
                            duoToneProgram.setUniformDark(filter.darkColor)

                            duoToneProgram.setUniformIntensity(filterSettings.intensity)

                            duoToneProgram.setUniformImage(source)
                            duoToneProgram.blitToViewPort()
                        }
                        is FilterAssetHatch -> {
                            hatchProgram.setUseDynamicInput(source.onTexturesIsDynamic)
                            hatchProgram.use()
                            // Hatch spacing scales with the shorter requested side. For example,
                            // 1200 x 900 gives 900 / 60 = 15.
                            hatchProgram.setDelta(Math.min(requested.width, requested.height) / 60f)

                            hatchProgram.setWidth(requested.getWidth())
                            hatchProgram.setHeight(requested.getHeight())

                            hatchProgram.setUniformImage(source)
                            hatchProgram.blitToViewPort()
                        }
                    }
                }
                // This returns from inside also, so the source fallback below runs only when
                // currentFilter is null.
                return frameBufferTexture
            }
        }
        return source
    }


    override fun glSetup(): Boolean {
        // Clearing the cache forces the LUT bitmap to be assigned again on the first doOperation
        // after setup.
        currentFilter = null
        return true
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }


}
