/*
 * Renders a TextureView's GL content on a separate render thread. render() merges repeated
 * requests through two atomic flags and posts one shared runnable. That runnable, when
 * eglSurfaceHandler.f() is true, runs the one-time setup (the SetupInit blocks, then glSetup) and
 * then the subclass's onDrawGl, and it reschedules itself when setup fails or a request arrived
 * meanwhile. Attaching to a window registers the view for settings events and renders, detaching
 * unregisters it, and a dead render thread is replaced with all setup flagged to run again.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.r.e.f_2
import ly.img.android.r.e.h_2

/**
 * # ImgLy UI Texture View #
 * This is a simple abstract class. It handles the communication between openGl and kotlin. This means,
 * that it calls setup, and draw on the right thread
 * @see ImgLyUISurfaceView
 */
abstract class ImgLyUITextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                            defStyleAttr: Int = 0) : TextureView(context, attrs, defStyleAttr) {
    protected var stateHandler: StateHandler
    private var needSetup = false
    private var needBlocksInit = false
    var isAttached = false
    protected var uiDensity: Float = 0F
    protected var showState: EditorShowState
    private var currentThread: h_2? = null

    private val eglSurfaceHandler: f_2 = f_2()
    private val drawRunnable: Runnable
    private val renderRequested = AtomicBoolean(false)
    private val renderInQueue = AtomicBoolean(false)

    init {
        // In the layout editor a new StateHandler is built; at runtime the view must sit in a
        // context that provides one, or construction fails with a RuntimeException.
        this.stateHandler = if (isInEditMode) StateHandler(context) else try {
            StateHandler.findInViewContext(context)
        } catch (e: StateHandler.StateHandlerNotFoundException) {
            throw RuntimeException("This view need an ImgLyActivity")
        }
        this.uiDensity = resources.displayMetrics.density
        this.showState = stateHandler.getStateModel(EditorShowState::class.java)
        this.needSetup = true
        this.needBlocksInit = true

        eglSurfaceHandler.n(this)

        drawRunnable = object : Runnable {
            override fun run() {
                // Clearing the flag before drawing lets a render() call made during this run post
                // a fresh run rather than being lost.
                if (renderRequested.compareAndSet(true, false)) {
                    if (eglSurfaceHandler.f()) {
                        if (doSetup()) {
                            onDrawGl()
                            eglSurfaceHandler.o()
                            eglSurfaceHandler.e()
                            // renderInQueue is set only when render() was called while a run was
                            // already pending, so one extra run covers any number of such calls.
                            if (renderInQueue.compareAndSet(true, false))
                                render()
                        } else {
                            // needSetup stays true, so the next run retries glSetup before
                            // drawing.
                            render()
                        }
                    } else if (isAttached) {
                        render()
                    }
                }
            }
        }
    }

    /**
     * Returns true once setup has succeeded. SetupInit blocks run once per render thread, and
     * glSetup is repeated on each run until it returns true.
     */
    private fun doSetup() : Boolean {
        var retValue = true
        if (needSetup) {
            if (needBlocksInit) {
                needBlocksInit = false
                setupBlocks.forEach { it.init() }
            }

            retValue = glSetup()
            needSetup = !retValue
        }

        return retValue
    }

    private fun getThread(): h_2 {
        var thread: h_2? = currentThread
        // A thread that has stopped is treated like no thread.
        if (!(thread != null && thread.isAlive)) {
            thread = null
        }

        if (thread == null) {
            // A new thread means setup must run again, so both flags are reset.
            needBlocksInit = true
            needSetup = true
            thread = ThreadUtils.getGlRender()
            currentThread = thread
        }
        return thread
    }


    protected fun finalize() {
        eglSurfaceHandler.n(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttachedToUI(stateHandler)
        isAttached = true
        stateHandler.registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
        stateHandler.unregisterSettingsEventListener(this)
        onDetachedFromUI(stateHandler)
    }

    protected open fun onAttachedToUI(stateHandler: StateHandler) {
        render()
    }

    protected open fun onDetachedFromUI(stateHandler: StateHandler) {
    }

    fun render() {
        // With no run pending this posts drawRunnable; a second call before it starts only sets
        // renderInQueue, giving one follow-up run.
        if (renderRequested.compareAndSet(false, true)) {
            this.getThread().n(drawRunnable)
        } else {
            renderInQueue.set(true)
        }
    }

    abstract fun onDrawGl()
    abstract fun glSetup() : Boolean


    object UNINITIALIZED_VALUE

    private val setupBlocks = arrayListOf<SetupInit<*>>()

    /**
     * Each instance adds itself to setupBlocks when constructed, and its value is computed by
     * init() inside doSetup on the render thread.
     */
    inner class SetupInit<T : Any?>(init: () -> T) {
        internal var initializer: () -> T = init
        private var _value: Any? = UNINITIALIZED_VALUE

        init {
            setupBlocks += this
        }

        @Suppress("UNCHECKED_CAST")
        val value: T get() {
            // Reading before setup ran throws instead of returning the sentinel.
            if (_value === UNINITIALIZED_VALUE) throw IllegalStateException("SetupInit value read before setup ran")
            return _value as T
        }

        fun init() {
            _value = initializer.invoke()
        }

        override fun toString(): String = _value.toString()

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return value
        }
    }

    companion object {
        private const val TAG = "ImgLyUITextureView"
    }
}
