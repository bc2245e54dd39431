/*
 * Exports the edited video by building a NativeVideoEncoder from the load, trim, transform and
 * save state, then feeding it frames chunk by chunk. startExport must run first, because it fixes
 * the output size and frame rate and creates the lateinit encoder that every other override uses.
 * Each processChunk call either copies source frames directly in fast trim mode or renders the
 * crop region of the current frame into a texture and adds it to the encoder. Progress is reported
 * as nanoseconds elapsed within the trim range. finishingExport finalizes the file.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import androidx.annotation.Keep
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.video.NativeVideoEncoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import kotlin.math.roundToInt

/**
 * Processes the RoxSaveOperation by encoding the rendered frames into the exported video.
 */
@Keep
class RoxSaverVideo(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    /**
     * Each state model is fetched from stateHandler on first use and then reused.
     */
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val videoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val videoSaveSettings by lazy { stateHandler.getStateModel(VideoEditorSaveSettings::class.java) }
    private val trimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }

    private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val loadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
    private val progressState by lazy { stateHandler.getStateModel(ProgressState::class.java) }
    private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    private var exportWidth: Int = 0
    private var exportHeight: Int = 0
    private var exportFPS: Int = 0
    private lateinit var videoEncoder: NativeVideoEncoder
    /**
     * Holds the last texture sent to the encoder, so an interrupted bench can show it as the
     * preview.
     */
    private var previewTexture: GlTexture? = null

    @Keep
    override fun startExport() {
        // The size is chosen in this order: a fixed aspect crop size, then the rounded crop region
        // when no export size is set, then the configured export size.
        if (transformSettings.getAspectConfig().isHasFixedSize) {
            exportWidth = transformSettings.getAspectConfig().cropWidth
            exportHeight = transformSettings.getAspectConfig().cropHeight
        } else if (videoSaveSettings.exportSize.isZero) {
            // For example, a crop region of 1919.6 x 1080.4 gives 1920 x 1080; the pooled rect is
            // recycled once both values are read.
            showState.getCropRegion(MultiRect.obtain()).also {
                exportWidth = it.width.roundToInt()
                exportHeight = it.height.roundToInt()
            }.recycle()
        } else {
            exportWidth = videoSaveSettings.exportSize.width
            exportHeight = videoSaveSettings.exportSize.height
        }

        // The rate falls back to 30 when no video source is loaded.
        exportFPS = loadState.videoSource?.frameRate ?: 30


        val source = loadSettings.source
        // These `!!` lookups throw if no output URI or video source is present.
        val out = saveState.outputUri!!
        val rotation = loadState.videoSource!!.rotation
        val startTimeInNs = trimSettings.startTimeInNanoseconds
        // A non-positive trim end means the full length, so the duration in microseconds is
        // converted: 5_000_000 µs becomes 5_000_000_000 ns.
        val endTimeInNs = trimSettings.endTimeInNanoseconds
            .takeIf { it > 0 }
            ?: videoState.durationInMicroseconds * 1000
        val iFrameInterval = videoSaveSettings.iFrameIntervalInSeconds
        val mimeType = saveState.determineExportFormat().mimeType
        // A non-positive configured bit rate falls back to the source's bit rate.
        val bitRate = videoSaveSettings.bitRate.takeIf { it > 0 }
            ?: loadState.videoSource!!.bitRate
        // Fast trim is passed as allowed only when hasOperations returns false for this setting.
        val allowedLossyFastTrim = !saveState
            .hasOperations(videoSaveSettings.allowFastTrim)
        videoEncoder = NativeVideoEncoder(
            source,
            out,
            rotation,
            exportWidth,
            exportHeight,
            exportFPS,
            bitRate,
            mimeType,
            startTimeInNanoseconds = startTimeInNs,
            endTimeInNanoseconds = endTimeInNs,
            iFrameIntervalInSeconds = iFrameInterval,
            allowFastTrim = allowedLossyFastTrim
        )
    }

    @Keep
    override fun startChunkBench() {
        // In fast trim mode the encoder is never toggled, because frames are copied rather than
        // rendered.
        if (!videoEncoder.fastTrimMode) videoEncoder.enable()
    }

    @Keep
    override fun interruptChunkBench() {
        if (!videoEncoder.fastTrimMode) videoEncoder.disable()
        // The last rendered frame is handed to the preview, and the reference is dropped so it is
        // shown only once.
        previewTexture?.let { updatePreviewTexture(it) }
        previewTexture = null
    }

    @Keep
    override fun finishingExport() {
        videoEncoder.finalizeVideo()
    }

    @Keep
    override fun processChunk(chunkIndex: Int): ProcessResult {
        val endTime = trimSettings.endTimeInNanoseconds
            .takeIf { it > 0 }
            ?: (videoState.durationInMicroseconds * 1000)

        // The result is clamped to at least 1, so a zero-length trim still gives a non-zero
        // progress total.
        val durationNanos = (endTime - trimSettings.startTimeInNanoseconds).butMin(1L)

        if (videoEncoder.fastTrimMode) {
            // Copies the whole remainder within a single call: each non-negative return is
            // reported as progress, and a negative one ends the export.
            while (true) {
                val rest = videoEncoder.copyRemainingFramesFromSource()
                when {
                    rest < 0 -> return ProcessResult.DONE
                    else -> progressState.setExportProgress(
                        0, durationNanos, rest
                    )
                }
            }
        } else if (videoState.hasNextFrame) {

            val rect = showState.getCropRegion(MultiRect.obtain())
            val texture = requestTile(rect)
            rect.recycle()

            // A null tile returns INIT_PHASE without advancing the frame, so the same frame is
            // requested again on the next call.
            if (texture != null) {
                previewTexture = texture
                // For example, with a trim from 1 s to 5 s, a frame at 3 s reports 2e9 of 4e9 ns.
                progressState.setExportProgress(
                    chunkIndex = 0,
                    chunkCount = durationNanos,
                    chunkProgress = videoState.presentationTimeInNanoseconds - trimSettings.startTimeInNanoseconds
                )
                videoEncoder.addFrame(texture)

                // The next frame is requested only after this one has been added to the encoder.
                videoState.wantNextFrame()

                return ProcessResult.PROCESSING
            } else {
                return ProcessResult.INIT_PHASE
            }
        } else {
            return ProcessResult.DONE
        }
    }
}
