/*
 * Draws the shared preview texture from RoxLoadOperation, unfiltered, into a GL view. Each frame
 * clears to opaque black, draws one rectangle with the shape-draw program and, while attached,
 * posts another render so it keeps redrawing.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.ShapeMode
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * Custom View to draw the Rox Image into the filter thumbnail
 */
open class ThumbnailView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, i: Int = 0) : ImgLyUITextureView(context, set, i) {
    private val shape by SetupInit { GlRect(ShapeMode.DEFAULT, true) }
    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }

    override fun onDrawGl() {
        GLES20.glClearColor(0F, 0F, 0F, 1F)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        with(shapeDrawProgram) {
            // The preview texture must be non-null whenever a frame is drawn, because it is
            // dereferenced with !! here and below, with no null branch.
            useDynamicInput = RoxLoadOperation.previewTexture!!.isExternalTexture()
            shape.enable(this)

            setUniformImage(RoxLoadOperation.previewTexture!!)

            shape.draw()
        }
        shape.disable()

        if (isAttached) post { render() }
    }

    override fun glSetup(): Boolean {return true}

}
