/*
 * Works out the export format and output Uri and runs an export, tracking whether one is in
 * progress. Call prepareOutputUri before saveResult so that outputUri is set when the result
 * callback reads it. The export runs one of two ways. With a preview display, the display does the
 * rendering and the callback fires from notifyExportDone. Without one, a RoxOperator renders on a
 * separate runnable until isInExportMode is cleared. The two paths share outputUri,
 * determinedExportFormat, onResultSaved and isInExportMode.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import ly.img.android.c_2
import ly.img.android.f_2
import ly.img.android.opengl.canvas.i
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.StorageUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Create a Save Result.
 *
 * Use [saveResult] to export the result. The callback is run on the main thread.
 */
class EditorSaveState : ImglyState() {
    @Volatile
    var isInExportMode = false
    /**
     * Set only on the preview-display path. Being non-null is what makes notifyExportDone deliver
     * the result.
     */
    private var onResultSaved: OnResultSaved? = null

    private var outputUri: Uri? = null
    /**
     * Holds the resolved result of determineExportFormat until reset clears it.
     */
    private var determinedExportFormat: ExportFormat? = null

    fun setOutputUri(outputUri: Uri?) {
        this.outputUri = outputUri
    }

    /**
     * Uses the cached format first, otherwise SaveSettings.exportFormat, and resolves AUTO from
     * the loaded source. For example, AUTO with a GIF source gives IMAGE_PNG, and AUTO with a null
     * imageSource gives UNSUPPORTED, which falls to IMAGE_JPEG.
     */
    fun determineExportFormat(): ExportFormat {
        var exportFormat: ExportFormat? = determinedExportFormat
        if (exportFormat == null) {
            val stateModel = getStateModel(SaveSettings::class)
            exportFormat = stateModel.exportFormat
        }
        if (exportFormat == ExportFormat.AUTO) {
            val stateModel = getStateModel(LoadState::class.java)
            // Any source type other than IMAGE resolves to VIDEO_MP4.
            if (stateModel.sourceType != LoadState.SourceType.IMAGE) {
                exportFormat = ExportFormat.VIDEO_MP4
            } else {
                val imageSource = stateModel.imageSource
                val format: ImageFileFormat = if (imageSource == null) ImageFileFormat.UNSUPPORTED else imageSource.imageFormat

                exportFormat = when (format) {
                    ImageFileFormat.PNG -> ExportFormat.IMAGE_PNG
                    ImageFileFormat.GIF -> {
                        ExportFormat.IMAGE_PNG
                    }
                    ImageFileFormat.JPEG -> {
                        ExportFormat.IMAGE_JPEG
                    }
                    else -> ExportFormat.IMAGE_JPEG
                }
            }
        }
        // Caching keeps later calls consistent until the next reset.
        determinedExportFormat = exportFormat
        return exportFormat
    }

    fun getExportOperatorClasses(): Array<Class<out RoxOperation>> {
        return ResourceUtils.recursiveClassArrayLoad(f_2.imgly_operator_export_stack, RoxOperation::class.java)
    }

    /**
     * Returns true if the current state has operations that modifies the output.
     *
     * @param ignoreTrimSettings If true, a set [TrimSettings] value is not considered as an operation.
     */
    fun hasOperations(ignoreTrimSettings: Boolean): Boolean {
        // The infix `or` does not short-circuit, so every listed model is queried even after one
        // returns true.
        return (hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings")
                or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings")
                or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings")
                or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings")
                or (if (ignoreTrimSettings) false else hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TrimSettings"))
                or hasModelNonDefaultValue(LayerListSettings::class.java))
    }

    /**
     * Starts with reset, so the format and Uri are recomputed for each export. The block runs only
     * once outputUri has been assigned, or once the TEMP attempt has failed. Output types not
     * handled here never run the block.
     */
    fun prepareOutputUri(activity: Activity, block: () -> Unit) {
        reset()

        val saveSettings = getStateModel(SaveSettings::class)

        when(saveSettings.outputType) {
            OutputType.GALLERY_URI -> {
                // For the gallery case, block runs inside the generateGalleryUri callback rather
                // than synchronously. A null outputName becomes the current time in milliseconds
                // before convertFileName is applied.
                StorageUtils.generateGalleryUri(
                    activity,
                    determineExportFormat(),
                    saveSettings.outputFolder ?: "",
                    SaveSettings.convertFileName.invoke(saveSettings.outputName ?: System.currentTimeMillis().toString())
                ) {
                    outputUri = it
                    block()
                }
            }
            OutputType.TEMP -> {
                val exportFormat = determineExportFormat()
                try {
                    // The temp file gets the prefix "imgly_" and the format's extension as suffix.
                    outputUri = Uri.fromFile(File.createTempFile("imgly_", exportFormat.fileExtension))
                } catch (e: IOException) {
                    // On failure outputUri stays null from reset, and block still runs.
                    e.printStackTrace()
                }

                block()
            }
            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
                block()
            }
            else -> { }
        }
    }

    /**
     * Clears both per-export values so the next export starts fresh.
     */
    fun reset() {
        outputUri = null
        determinedExportFormat = null
    }

    fun getOutputUri(): Uri? {
        return outputUri
    }

    /**
     * Saves the result of the Editor. The callback is called on the main thread.
     *
     * @param onResultSaved interface you want to use to get a callback
     */
    fun saveResult(onResultSaved: OnResultSaved) {
        // Uses c_2.b() as the context and passes no progress callback.
        saveResult(c_2.b(), onResultSaved, null)
    }

    /**
     * Saves the result of the Editor. The callback is called on the main thread.
     *
     * @param context      the context used for the export.
     * @param onResultSaved callback you want to use to get the result
     */
    fun saveResult(context: Context? = c_2.b(), onResultSaved: (stateHandler: StateHandler, inputUri: Uri?, outputUri: Uri?) -> Unit) {
        // Adapts the lambda to OnResultSaved so both overloads share one implementation.
        saveResult(context, object : OnResultSaved {
            override fun resultSaved(stateHandler: StateHandler, inputUri: Uri?, outputUri: Uri?) {
                onResultSaved.invoke(stateHandler, inputUri, outputUri)
            }
        }, null)
    }

    /**
     * Saves the result of the Editor. If no preview is shown, the rendering will be done in the OpenGL Thread.
     * The callback is called on the main thread.
     *
     * @param context        the context used for the export.
     * @param onResultSaved          interface you want to use to get a callback
     * @param onResultSaveProgress a callback that be called with the progress state of the export
     */
    fun saveResult(context: Context?, onResultSaved: OnResultSaved, onResultSaveProgress: ProgressState.OnResultSaveProgress?) {
        // Export mode is set before either path, and EXPORT_START is dispatched for both.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        val model = getStateModel(EditorShowState::class.java)
        val previewDisplay = model.currentPreviewDisplay
        // The preview display performs the export; the stored callback is invoked later from
        // notifyExportDone.
        if (previewDisplay != null) {
            this.onResultSaved = onResultSaved
            if (onResultSaveProgress != null) {
                val progressState = getStateModel(ProgressState::class.java)
                progressState.setOnResultSaveProgressCallback(onResultSaveProgress)
            }
            previewDisplay.startExport()
        } else {
            // Cleared so notifyExportDone does not deliver a second result; this path calls
            // onResultSaved itself once the loop ends.
            this.onResultSaved = null

            ThreadUtils.acquireGlRender()
            // The runnable passed to i.h carries out the whole export without a preview display.
            i.h(Runnable {
                // Reuses the existing handler if present. Otherwise it builds one from the
                // settings holder, loads source info and sets a 1000x1000 preview size.
                var stateHandler: StateHandler? = getSettingsHandler()
                if (stateHandler == null) {
                    val settingsList = getSettingsHolder() as SettingsList
                    stateHandler = StateHandler(context, settingsList)

                    stateHandler[LoadState::class].loadSourceInfo()
                    stateHandler[EditorShowState::class].setPreviewSize(0, 0, 1000, 1000)
                }

                val roxOperator = RoxOperator(stateHandler, true)
                roxOperator.setExportOperations(*getExportOperatorClasses())

                if (onResultSaveProgress != null) {
                    val progressState = stateHandler[ProgressState::class]
                    progressState.setOnResultSaveProgressCallback(onResultSaveProgress)
                }

                // The progress state is fetched unconditionally so notifyExportStart fires even
                // without a progress callback.
                val progressState = stateHandler[ProgressState::class]
                progressState.notifyExportStart()

                // Renders at least once, then keeps rendering until isInExportMode turns false,
                // which notifyExportDone does.
                do {
                    roxOperator.render(false)
                } while (isInExportMode)

                // outputUri is read after the loop so any value assigned during export is
                // included; the callback is posted to the main thread.
                val inputUri = stateHandler[LoadSettings::class].source
                val outputUri = outputUri
                ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                    override fun run() {
                        onResultSaved.resultSaved(stateHandler, inputUri, outputUri)
                    }
                })
            })
        }
    }

    /**
     * Dispatches EXPORT_START and then EXPORT_START_IN_BACKGROUND, entering export mode without
     * going through saveResult.
     */
    fun notifyExportStartedInBackground() {
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        dispatchEvent(Event.EXPORT_START_IN_BACKGROUND)
    }


    /**
     * Captures the input Uri, output Uri and handler now, then posts the callback to the main
     * thread. Clearing isInExportMode afterwards ends any background render loop, and EXPORT_DONE
     * follows.
     */
    fun notifyExportDone() {
        if (onResultSaved != null) {
            val stateModel = getStateModel(LoadSettings::class.java)
            val inputUri = stateModel.source
            val outputUri = outputUri
            val finalStateHandler = settingsHandler
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    onResultSaved!!.resultSaved(finalStateHandler!!, inputUri, outputUri)
                }
            })
        }
        isInExportMode = false

        dispatchEvent(Event.EXPORT_DONE)
    }

    /**
     * The events dispatched by [EditorSaveState].
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "EditorSaveState"

        /**
         * Dispatch on start export.
         */
        const val EXPORT_START: String = "EditorSaveState.EXPORT_START"
        /**
         * Dispatched only from notifyExportStartedInBackground, always after EXPORT_START.
         */
        const val EXPORT_START_IN_BACKGROUND: String = "EditorSaveState.EXPORT_START_IN_BACKGROUND"

        /**
         * Dispatch on done export.
         */
        const val EXPORT_DONE: String = "EditorSaveState.EXPORT_DONE"
    }

    /**
     * inputUri is the LoadSettings source, and resultUri is outputUri, which is null if no Uri was
     * prepared.
     */
    interface OnResultSaved {
        fun resultSaved(stateHandler: StateHandler, inputUri: Uri?, resultUri: Uri?)
    }
}
