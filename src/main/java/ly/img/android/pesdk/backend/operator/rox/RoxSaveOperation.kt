/*
 * Runs the editor's export as a render operation. While the save state is in export mode, each
 * pass moves a saver one chunk forward and shows any texture it returns in the preview. The saver
 * is chosen from the source type and export format, and the operation keeps marking itself dirty
 * until the saver finishes. Outside export mode it passes on the source texture for the whole
 * stage. The companion holds two process-wide counters that decide the saver's priority, and the
 * first export pass takes the GL render lock (unless rendering headless) that finishing or release
 * gives back.
 */
package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.Keep

import java.util.concurrent.atomic.AtomicInteger

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG
import ly.img.android.pesdk.utils.ThreadUtils

@Keep
open class RoxSaveOperation : RoxGlOperation() {
    companion object {
        /**
         * Number of outstanding low-priority requests; each acquire must be matched by a release
         * or the count stays raised.
         */
        private val instancedForceLowPriority = AtomicInteger(0)

        /**
         * Number of background encodings in progress; backgroundEncodingIsRunning is true while
         * this is above zero.
         */
        private val backgroundTaskCount = AtomicInteger(0)
        @JvmStatic
        fun acquireBackgroundEncoding() {
            backgroundTaskCount.incrementAndGet()
        }

        @JvmStatic
        fun acquireLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.incrementAndGet()
        }
        @JvmStatic
        fun backgroundEncodingIsRunning() = backgroundTaskCount.get() > 0
        @JvmStatic
        fun releaseBackgroundEncoding() {
            backgroundTaskCount.decrementAndGet()
        }
        @JvmStatic
        fun releaseLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.decrementAndGet()
        }
    }

    override val estimatedMemoryConsumptionFactor: Float = 0.0f

    private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val editorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val saveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }

    /**
     * The quad and shape program are built at GL setup and are used only to draw saver output into
     * the preview.
     */
    private val screenShape: GlRect by RoxOperation.SetupInit {
        GlRect()
    }
    private val drawToScreenProgram: GlProgramShapeDraw by RoxOperation.SetupInit {
        GlProgramShapeDraw()
    }
    /**
     * True from the first export pass until the export finishes or the operation is released; this
     * keeps the render lock from being acquired or released twice.
     */
    private var isStarted = false
    private var saver: AbstractRoxSaver? = null

    private fun initSaver() {
        val loadState = loadState
        // Video sources try the saver loaded by reflection; other sources pick PNG or JPEG from
        // the export format, and any other format throws.
        val saver: AbstractRoxSaver = if (loadState.sourceType === LoadState.SourceType.VIDEO) {
            // The video saver is optional and looked up by reflection; fall back to PNG if it is missing.
            try {
                val forName = Class.forName("ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo")
                val constructor = forName.getConstructor(RoxSaveOperation::class.java)
                constructor.newInstance(this@RoxSaveOperation) as AbstractRoxSaver
            } catch (e: Exception) {
                RoxSaverPNG(this@RoxSaveOperation)
            }

        } else {
            when (editorSaveState.determineExportFormat()) {
                ExportFormat.IMAGE_PNG -> RoxSaverPNG(this)
                ExportFormat.IMAGE_JPEG -> RoxSaverJPEG(this)
                else -> throw RuntimeException("Can not save unknown format")
            }
        }

        this.saver = saver
    }

    override fun doOperation(requested: Requested): GlTexture? {
        var texture: GlTexture? = null
        if (editorSaveState.isInExportMode) {
            // Only the first export pass takes the render lock and builds the saver; later passes
            // reuse the stored saver.
            if (!isStarted) {
                isStarted = true
                if (!isHeadlessRendered) {
                    ThreadUtils.acquireGlRender()
                }
                initSaver()
            }
            val saver = this.saver
                    ?: throw RuntimeException("Export Saver lost")

            // Both counters must be positive: one low-priority request with zero background tasks
            // still leaves the saver at normal priority.
            saver.lowPriority = (
                    instancedForceLowPriority.get() > 0 && backgroundTaskCount.get() > 0
            )

            // A chunk may return a texture to display; when it returns null, nothing is drawn this
            // pass.
            saver.doAChunkOfWork()?.also {
                showTextureInPreview(it)
            }
            // On completion the product edit is saved, listeners are told, and the lock is
            // released. The saver is dropped so a later export builds a new one.
            if (saver.isFinished) {
                saveSettings.product?.saveEdit()
                editorSaveState.notifyExportDone()
                if (isStarted) {
                    isStarted = false
                    if (!isHeadlessRendered) {
                        ThreadUtils.saveReleaseGlRender()
                    }
                }
                this.saver = null
            } else {
                // Marking the operation dirty schedules another pass, which runs the next chunk.
                flagAsDirty()
            }
        } else {
            // Outside export, the source is requested in non-preview mode over the full stage,
            // from 0,0 to stageWidth by stageHeight.
            val request = Request.generateSourceRequest(requested)
            request.setIsPreviewMode(false)

            request.region = MultiRect.obtain(
                    0, 0,
                    showState.stageWidth, showState.stageHeight
            )
            texture = requestSourceAsTexture(request)
            request.recycle()
        }

        return texture
    }

    override fun glSetup(): Boolean = true

    /**
     * Draws only when a preview display exists; without bounds, the visible image region is
     * centered and fitted within the stage.
     */
    protected fun showTextureInPreview(
            texture: GlTexture,
            bounds: MultiRect? = null
    ) {
        if (showState.currentPreviewDisplay != null) {
            if (bounds == null) {
                // Each rectangle obtained here is chained onto the mark, so the single recycle
                // call below returns both of them.
                val recyclerMark = RecyclerMark.obtain()
                val visibleImageRegion = showState.obtainVisibleImageRegion()

                recyclerMark.last.setAlsoRecyclable(visibleImageRegion)
                recyclerMark.last = visibleImageRegion

                val centeredVisible = MultiRect.generateCenteredRect(
                        visibleImageRegion.width, visibleImageRegion.height,
                        showState.stageWidth, showState.stageHeight
                )
                recyclerMark.last.setAlsoRecyclable(centeredVisible)
                recyclerMark.last = centeredVisible
                centeredVisible.flipVertical()

                screenShape.setRegion(centeredVisible)
                recyclerMark.recycle()
            } else {
                screenShape.setRegion(bounds)
            }
            screenShape.bindProgram(drawToScreenProgram)
            drawToScreenProgram.setUniformImage(texture)
            screenShape.draw()
            // The quad is released right after drawing, so its program binding does not outlast
            // this call.
            screenShape.release()
        }
    }

    /**
     * If the operation is released mid-export, the lock taken on the first pass is returned here
     * and the saver is dropped.
     */
    override fun onRelease() {
        super.onRelease()
        if (isStarted) {
            isStarted = false
            if (!isHeadlessRendered) {
                ThreadUtils.saveReleaseGlRender()
            }
        }
        saver = null
    }
}
