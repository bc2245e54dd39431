/*
 * Shared GL layer support: it throttles render requests, keeps an image-to-screen transformation,
 * and holds lazily run setup blocks. Each SetupInit adds itself to setupBlocks when it is built,
 * and subclasses run all of them before glSetup.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import kotlin.reflect.KProperty
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

    fun getResources(): Resources = PESDK.getAppResource()

    /**
     * Posted to the main thread by render. It marks rendering idle again and replays at most one
     * render that was requested while busy.
     */
    private val postIdle = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            renderIdle = true
            if (hasBusyRedrawRequest) {
                hasBusyRedrawRequest = false
                render()
            }
        }
    }

    @Volatile
    private var renderIdle = true

    @Volatile
    private var hasBusyRedrawRequest = false
    protected val isHeadlessRenderer: Boolean by lazy { showState.currentPreviewDisplay == null }

    protected var imageToScreenUITransformation: Transformation

    /**
     * Calls are coalesced. For example, three calls before the main thread runs cause one
     * immediate render, and the other two collapse into one replay.
     */
    open fun render() {
        if (renderIdle) {
            renderIdle = false
            if (willDrawUi) {
                postInvalidateUi()
            }
            showState.callPreviewDirty()
            ThreadUtils.postToMainThread(postIdle)
        } else {
            hasBusyRedrawRequest = true
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    object UNINITIALIZED_VALUE

    protected val setupBlocks = mutableListOf<SetupInit<*>>()

    /**
     * Property delegate whose value exists only after init() runs its initializer. getValue throws
     * if the initializer produced null.
     */
    inner class SetupInit<T>(internal var initializer: () -> T) {
        private var _value: Any? = UNINITIALIZED_VALUE

        init {
            setupBlocks.add(this)
        }

        fun init() {
            _value = initializer()
        }

        @Suppress("UNCHECKED_CAST")
        fun getValue(): T {
            return _value as? T ?: throw NullPointerException("null cannot be cast to non-null type T")
        }

        override fun toString(): String {
            return getValue().toString()
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return getValue()
        }
    }

    open fun onWorldTransformationChanged(showState: EditorShowState) {
        // The obtained transformation is copied into the field and then recycled, so the field
        // never holds the pooled instance.
        val worldTransformation = showState.obtainWorldTransformation()
        imageToScreenUITransformation.set(worldTransformation)
        worldTransformation.recycle()
    }

    abstract fun glSetup(): Boolean

    init {
        // Runs during construction and reads showState, which LayerBase provides lazily.
        imageToScreenUITransformation = showState.obtainWorldTransformation()
    }
}
