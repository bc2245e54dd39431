/*
 * Draws the shared preview texture from RoxLoadOperation into a small GL view, passed through the
 * shader that matches the chosen filter asset. setFilter stores the asset and raises a reload
 * flag. Each onDrawGl clears to opaque black, then picks the LUT, duotone or plain shape-draw
 * program by the asset's type, binds the preview texture and draws one rectangle. The LUT bitmap
 * is uploaded to its texture only on the first LUT frame after setFilter, guarded by an atomic
 * flag. After drawing, the view posts another render while attached, so it keeps redrawing as long
 * as a preview texture exists.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.ShapeMode
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * Custom View to draw the Rox Image into the filter thumbnail
 */
open class FilterPreviewView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, i: Int = 0) : ImgLyUITextureView(context, set, i) {
    private var currentFilter: FilterAsset? = null
    private val shape by SetupInit { GlRect(ShapeMode.DEFAULT, true) }
    private val lutProgram by SetupInit { GlProgram3DLut() }
    private val duoToneProgram by SetupInit { GlProgramDuoTone() }
    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }
    private val lutTexture by SetupInit {
        GlImageTexture().apply {
            setFilterAndWrap(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE)
        }


    }
    /**
     * Set by setFilter and cleared with compareAndSet in the LUT branch, so the bitmap is uploaded
     * once per filter change rather than every frame. It stays set while a non-LUT asset is
     * selected.
     */
    private var reloadLut = AtomicBoolean(false)

    override fun onDrawGl() {
        GLES20.glClearColor(0F, 0F, 0F, 1F)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Copied into a local so the type checks below can smart-cast it, and so the whole frame
        // uses one filter even if setFilter runs meanwhile.
        val currentFilter = currentFilter
        val frameBufferTexture = RoxLoadOperation.previewTexture


        // With no preview texture, only the black clear happens and no further render is posted,
        // which ends the redraw chain.
        frameBufferTexture?.let {
            when {
                currentFilter is LutColorFilterAsset -> {
                    if (reloadLut.compareAndSet(true, false)) {
                        lutTexture.setBitmap(currentFilter.lutBitmap)
                    }
                    with(lutProgram) {
                        useDynamicInput = it.isExternalTexture()
                        shape.enable(this)

                        setUniformLutTexture(lutTexture)
                        setUniformHTileCount(currentFilter.horizontalTileCount)
                        setUniformVTileCount(currentFilter.verticalTileCount)

                        setUniformIntensity(1.0f)
                        setUniformTexRes(currentFilter.textureSize)
                        setUniformImage(it)

                        shape.draw()
                    }
                }
                currentFilter is DuotoneFilterAsset -> {
                    with(duoToneProgram) {
                        useDynamicInput = it.isExternalTexture()
                        shape.enable(this)

                        setUniformIntensity(0.0f)
                        setUniformImage(it)
                        setUniformLight(currentFilter.lightColor)
                        setUniformDark(currentFilter.darkColor)

                        shape.draw()
                    }
                }
                else -> {
                    with(shapeDrawProgram) {
                        useDynamicInput = it.isExternalTexture()
                        shape.enable(this)

                        setUniformImage(it)

                        shape.draw()
                    }
                }
            }
            shape.disable()
            // Posting from inside the frame keeps redrawing while the view is attached. Once it is
            // detached, no new render is queued.
            if (isAttached) post { render() }
        }
    }

    override fun glSetup(): Boolean {return true}

    fun setFilter(filter: FilterAsset) {
        currentFilter = filter
        reloadLut.set(true)
    }
}
