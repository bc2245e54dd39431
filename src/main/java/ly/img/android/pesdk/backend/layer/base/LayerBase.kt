/*
 * Holds the lifecycle of an editor layer. It tracks whether the layer is attached and enabled, and
 * registers the layer with the show state for UI overlay drawing. Attach and detach are
 * idempotent, and they do their steps in opposite orders.
 */
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import androidx.annotation.Keep
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

/**
 * Base class for Layer Objects
 */
abstract class LayerBase
@Keep
constructor(
        override var stateHandler: StateHandler
) : UIOverlayDrawer, LayerI, StateHandlerBindable {
    // Resolved on first use, so stateHandler must already be set by then.
    protected val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

    @JvmField
    protected var uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    override fun onSizeChanged(width: Int, height: Int) {}
    override fun onDrawUI(canvas: Canvas) {}

    // Registers with showState only while attached. Before attachment, onAttachedToUI applies the
    // stored value.
    protected var willDrawUi: Boolean = false
        set(value) {
            field = value
            if (isAttached) {
                if (value) {
                    showState.enableUiDrawback(this)
                } else {
                    showState.disableUiDrawback(this)
                }
            }
        }

    fun postInvalidateUi() {
        showState.triggerUiOverlayRedraw()
    }

    override fun bindStateHandler(stateHandler: StateHandler) {
        super.bindStateHandler(stateHandler)
    }

    @JvmField
    protected var isEnabled = false
    @JvmField
    protected var isAttached = false

    open override fun onActivated() {
        isEnabled = true
    }

    open override fun onDeactivated() {
        isEnabled = false
    }

    @Keep
    protected open fun onAttachedToUI(stateHandler: StateHandler) {
        if (willDrawUi) {
            showState.enableUiDrawback(this)
        } else {
            showState.disableUiDrawback(this)
        }
    }

    @Keep
    protected open fun onDetachedFromUI(stateHandler: StateHandler) {
        showState.disableUiDrawback(this)
    }

    // A repeated attach returns false and changes nothing. Otherwise the flag is set, UI drawback
    // is applied, and the layer starts listening for settings events.
    override fun onAttached(): Boolean {
        if (isAttached) {
            return false
        }
        isAttached = true
        onAttachedToUI(stateHandler)
        stateHandler.registerSettingsEventListener(this)
        return true
    }

    // Runs the attach steps in reverse order. It returns false if the layer was not attached.
    override fun onDetached(): Boolean {
        if (!isAttached) {
            return false
        }
        isAttached = false
        stateHandler.unregisterSettingsEventListener(this)
        onDetachedFromUI(stateHandler)
        return true
    }
}
