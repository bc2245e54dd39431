/*
 * Draws an OpenGL layer, optionally over a full-screen backdrop texture. On the first glDrawLayer
 * call, and again after the dummy GlObject reports a rebind or release, it re-runs every setup
 * block and then glSetup. Only once setup succeeds does it paint the backdrop and call
 * onDrawLayer.
 */
package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.render.programs.GlProgramShapeDraw

/**
 * Base class for Layer Objects that draw with OpenGl on top of a backdrop texture
 */
abstract class GlBackdropLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    private var needBlocksInit: Boolean = true
    private var needSetup = true
    var isIncomplete = false
        private set

    private var fullStage: GlRect? = null
    private var shapeDraw: GlProgramShapeDraw? = null
    private var glContextDestroyDetectionDummy: GlObject? = null

    abstract fun needBackdrop(): Boolean

    protected abstract fun onDrawLayer(requested: Requested, texture: GlTexture?)

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    fun glDrawLayer(requested: Requested, texture: GlTexture?): Boolean {
        // Reset on each frame, so only a flagAsIncomplete call made during this draw makes the
        // result false.
        isIncomplete = false
        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            // The callbacks of this GlObject set both flags again, so the next draw rebuilds the
            // setup blocks and the GL program.
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRebound() {
                    super.onRebound()
                    needBlocksInit = true
                    needSetup = true
                }

                override fun onRelease() {
                    needBlocksInit = true
                    needSetup = true
                }
            }
            setupBlocks.forEach { it.init() }
        }

        if (needSetup) {
            // If glSetup returns false, needSetup stays true, this draw returns false, and setup
            // is tried again on the next frame.
            needSetup = !glSetup()
        }
        if (!needSetup) {
            // Draw the given texture as backdrop before the layer itself
            if (showState.hasCanvasMode(16) && texture != null) {
                fullStage!!.enable(shapeDraw!!)
                shapeDraw!!.setUniformImage(texture)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                fullStage!!.disable()
            }
            onDrawLayer(requested, texture)
        } else {
            return false
        }
        return !isIncomplete
    }

    override fun glSetup(): Boolean {
        fullStage = GlRect(GlRect.TEXTURE_COORDS_BOTTOM_LEFT, true)
        shapeDraw = GlProgramShapeDraw()
        return true
    }
}
