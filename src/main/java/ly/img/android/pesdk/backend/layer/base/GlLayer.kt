/*
 * Gives OpenGL layers a draw entry point with lazy setup. glDrawLayer re-runs the setup blocks and
 * glSetup after a GL context rebind or release, and draws only once setup has succeeded.
 * Activation changes request a render.
 */
package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Base class for Layer Objects
 *
 * A [GlLayer] draws with OpenGl
 */
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    private var needBlocksInit: Boolean = true
    protected var needSetup = true
    var isIncomplete = false
        private set

    val isSetupDone: Boolean
        get() = !needSetup

    private var glContextDestroyDetectionDummy: GlObject? = null

    protected open fun afterGlSetupDone() {
    }

    protected abstract fun onDrawLayer(requested: Requested)

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    fun glDrawLayer(requested: Requested): Boolean {
        isIncomplete = false
        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            // Its onRebound also forwards to the layer's own onRebound, so subclasses can rebuild
            // their own GL state.
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRebound() {
                    super.onRebound()
                    needBlocksInit = true
                    needSetup = true
                    this@GlLayer.onRebound()
                }

                override fun onRelease() {
                    needBlocksInit = true
                    needSetup = true
                }
            }
            setupBlocks.forEach { it.init() }
        }

        if (needSetup) {
            // afterGlSetupDone runs once for each successful setup. If setup fails, it does not
            // run and the draw returns false.
            needSetup = !glSetup()
            if (!needSetup) {
                afterGlSetupDone()
            }
        }
        if (!needSetup) {
            onDrawLayer(requested)
        } else {
            return false
        }
        return !isIncomplete
    }

    open fun onRebound() {}

    /**
     * Both activation and deactivation call render, so the preview reflects the change.
     */
    override fun onActivated() {
        super.onActivated()
        render()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    protected fun finalize() {
        glContextDestroyDetectionDummy = null
    }
}
