package ly.img.android.pesdk.backend.operator.rox.saver

import android.os.SystemClock
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request

/**
 * The base class model for implementing an export as a chunk-based, non thread-blocking iteration
 * step to build a saveable Image out of a source Image.
 */
abstract class AbstractRoxSaver(private var saveOperation: RoxSaveOperation) : StateHandlerBindable {

    /**
     * This function returns true if the saver has reached an end.
     */
    @Volatile
    var isFinished = false
        private set
    /**
     * This function returns true if the saver has reached a start.
     */
    var isStarted = false
        private set
    /**
     * We count every chunk step
     */
    private var iterationStep: Int = 0
    /**
     * Low Priority means that only one chunk per call should be processed.
     */
    var lowPriority = false

    override var stateHandler: StateHandler = saveOperation.stateHandler

    /**
     * The texture that represents the current result. It is only set when the texture is ready.
     */
    private var previewTexture: GlTexture? = null

    /**
     * This function renders a chunk of content on the same thread. It stops after a time limit
     * to pass the calculation back to the calling thread.
     *
     * @return the preview texture of this chunk, or null if there is none
     */
    fun doAChunkOfWork(): GlTexture? {

        // The first call sets up the saver. All SetupInit blocks run before startExport, so values
        // delegated to SetupInit can be read from startExport and processChunk. isStarted is never
        // reset here, so this runs once per instance.
        if (!isStarted) {
            isStarted = true
            iterationStep = 0

            setupBlocks.forEach { it.init() }

            startExport()
        }


        startChunkBench()

        // The time budget for one call is 1000 / 30 = 33 ms, because integer division drops the
        // fraction.
        val stopTime = SystemClock.uptimeMillis() + 1000 / TARGET_PREVIEW_FPS

        // Because this is a do-while loop, at least one chunk is processed per call, even when the
        // budget is already spent. With lowPriority set, it stops after that one chunk.
        do {
            when (processChunk(iterationStep)) {
                // The step is not advanced, so the same step is retried until the time budget runs
                // out.
                ProcessResult.INIT_PHASE -> {
                    // The image is not ready to calc. Try again.
                    isFinished = false
                }
                ProcessResult.DONE -> {
                    // the saver is ready.
                    isFinished = true
                }
                ProcessResult.PROCESSING -> {
                    iterationStep++
                }
            }
            // We iterate until all chunks are done
        } while (!isFinished && !lowPriority && stopTime >= SystemClock.uptimeMillis())

        interruptChunkBench()

        // As the export is finished we clean up
        if (isFinished) {
            finishingExport()
        }

        // This hands back the texture set during this call and clears the field, so each preview
        // texture is returned at most once. It returns null when no texture was set.
        return previewTexture.apply { previewTexture = null }
    }

    /**
     * Request a source tile to perform gpu algorithms on it
     */
    fun requestTile(area: MultiRect, sourceSampling: Float = 1f): GlTexture? {
        // The Request is obtained into this mark, and recycling the mark releases it once the
        // texture has been requested.
        val mark = RecyclerMark.obtain()
        val texture = saveOperation.requestSourceAsTextureIfDone(
            Request.obtainIn(mark).apply {
                setRegion(area)
                setIsPreviewMode(false)
                setSourceSampling(sourceSampling)
            }
        )
        mark.recycle()
        return texture
    }

    /**
     * Update the current preview texture to pass it back to the renderer
     */
    fun updatePreviewTexture(glTexture: GlTexture) {
        previewTexture = glTexture
    }

    abstract fun startExport()

    /**
     * This function is called for every chunk step. It returns whether the saver is still in the
     * init phase, is processing, or is done.
     */
    protected abstract fun processChunk(step: Int) : ProcessResult
    /**
     * If the Chunking process is ready, this function is called to clean up
     */
    abstract fun finishingExport()

    /**
     * This function is called when a new chunk bench is started.
     */
    abstract fun startChunkBench()

    /**
     * This function is called when the chunk bench is finished.
     */
    abstract fun interruptChunkBench()

    // lazy initializer that saves object instance from constructor
    // later init the content via iterator and give value
    private val setupBlocks = mutableListOf<SetupInit<Any>>()

    /**
     * This marker tells "not yet initialized" apart from an initializer that returned null.
     */
    object UNINITIALIZED_VALUE

    // One time setup value class encapsulate initial one time only variable access
    protected inner class SetupInit<T>(internal var initializer: () -> T) {

        private var _value: Any? = UNINITIALIZED_VALUE

        /**
         * Each instance registers itself with the enclosing saver's setupBlocks when it is
         * constructed. Delegates declared in a subclass are created after the base class
         * initializers, so the list already exists at that point.
         */
        init {
            @Suppress("UNCHECKED_CAST")
            setupBlocks.add(this as SetupInit<Any>)
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getValue()
        fun getValue(): T = _value as T

        /**
         * Every call reruns the initializer and replaces the stored value.
         */
        fun init() {
            _value = initializer()
        }

        override fun toString(): String {
            return getValue().toString()
        }
    }

    protected enum class ProcessResult {
        /**
         * init phase, nothing to process, no previewTexture will be there
         */
        INIT_PHASE,
        /**
         * There is something left to process
         */
        PROCESSING,
        /**
         * All work is done
         */
        DONE
    }

    private companion object {
        /**
         * Target preview frames per second, limits the time of one chunk bench
         */
        private const val TARGET_PREVIEW_FPS = 30
    }
}
