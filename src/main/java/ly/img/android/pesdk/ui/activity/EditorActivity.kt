package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.ui.all.R
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.MenuToolPanel
import ly.img.android.pesdk.ui.utils.PermissionRequest
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView
import ly.img.android.pesdk.ui.widgets.ErrorPopupView
import ly.img.android.pesdk.utils.OrientationSensor
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The main activity of the editor. It shows the editor UI and returns an [ly.img.android.pesdk.backend.model.EditorSDKResult].
 */
open class EditorActivity : ImgLyActivity() {
    private lateinit var menuState: UiStateMenu
    private lateinit var rootView: View

    /**
     * Set a canceled result and close the editor.
     */
    private fun closeEditor() {
        val loadSettings = stateHandler[LoadSettings::class]

        // A canceled result still carries the product, source Uri and current settings list.
        val resultBuilder = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED)
        resultBuilder.setProduct(stateHandler.product)
        resultBuilder.setSourceUri(loadSettings.source)
        resultBuilder.setSettingsList(stateHandler.createSettingsListDump())
        setResult(resultBuilder)
        finish()
    }

    /* **** APP CYCLE *****/

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readStateHandler()
        loadContentView()
    }

    fun loadContentView() {
        // The theme is set before the layout is inflated so the views pick it up.
        setTheme(stateHandler[UiConfigTheme::class].theme)
        setContentView(R.layout.imgly_activity_photo_editor)
        // Hold the root view it is needed later to attach UI Popups to it.
        rootView = findViewById<View>(R.id.rootView) ?: window.decorView

        menuState = stateHandler[UiStateMenu::class]
        stateHandler.registerSettingsEventListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Acquired here and released in onPause, so the two calls stay paired across resume and
        // pause cycles.
        RoxSaveOperation.acquireLowPriorityBackgroundEncoding()
        try {
            // NoClassDefFoundError is caught along with exceptions, so a provider class that
            // cannot be loaded does not stop the editor from resuming.
            stateHandler[SmartStickerConfig::class].startProvider()
        } catch (ignore: java.lang.NoClassDefFoundError) {
        } catch (ignore: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            stateHandler[SmartStickerConfig::class].stopProvider()
        } catch (ignore: java.lang.NoClassDefFoundError) {
        } catch (ignore: Exception) {
        }
        RoxSaveOperation.releaseLowPriorityBackgroundEncoding()
        OrientationSensor.getInstance().stop()
    }

    /* ************************************************************************************************************************** */
    /* ********************************************* EDITOR UI CALLBACK *********************************************************** */
    /* ************************************************************************************************************************** */
    /**
     * Called when the main menu is entered; clears the layer selection.
     *
     * @param layerListSettings The layer settings that hold the current selection
     */
    fun onEnterMainMenu(layerListSettings: LayerListSettings) {
        // Clearing the selection means no layer stays active while the main menu is shown.
        layerListSettings.selected = null
    }

    /* ************************************************************************************************************************** */
    /* ************************************************* CANCEL HANDLER ****************************************************** */
    /* ************************************************************************************************************************** */

    /**
     * Open the loading error popup; closes the editor when confirmed.
     */
    fun showLoadingErrorDialogIfNecessary() {
        ErrorPopupView(this).setListener { aBoolean ->
            if (aBoolean) closeEditor()
        }.show(rootView)
    }

    /**
     * Navigate back from the current tool, keeping its changes.
     */
    fun onAcceptClicked() {
        menuState.goBackwards(false)
    }

    /**
     * Let an open confirm popup handle the back press first, otherwise close, cancel or accept the current tool.
     */
    override fun onBackPressed() {
        // An open confirm popup consumes the back press; only when none does is the current tool
        // asked to close, cancel or accept.
        if (!ConfirmPopupView.onBackPressed(rootView)) {
            // On the main menu panel back acts like close, which may show the quit warning if
            // there are unsaved changes.
            if (menuState.currentTool is MenuToolPanel) {
                menuState.notifyCloseClicked()
            } else if (menuState.currentTool.isCancelable) {
                menuState.notifyCancelClicked()
            } else {
                menuState.notifyAcceptClicked()
            }
        }
    }

    /**
     * Navigate back from the current tool, discarding its changes.
     */
    fun onCancelClicked() {
        menuState.goBackwards(true)
    }

    /**
     * Check for an unsaved result and popup a quit warning dialog if necessary.
     */
    fun onCloseClicked() {
        if (stateHandler.hasChanges()) {
            ConfirmPopupView(this).setListener { aBoolean ->
                if (aBoolean) {
                    closeEditor()
                }
            }.show(rootView)
        } else {
            closeEditor()
        }
    }
    /* ************************************************************************************************************************** */
    /* ************************************************** TOOL PANELS ************************************************** */
    /* ************************************************************************************************************************** */
    /**
     * Open the configured initial tool, if any.
     */
    fun openForceTool() {
        val initToolConfig = stateHandler[UiConfigMainMenu::class].getInitialTool()
        // A null initial tool leaves the editor on the main menu.
        if (initToolConfig != null) {
            menuState.openMainTool(initToolConfig)
        }
    }

    /* ************************************************************************************************************************** */
    /* ************************************************ EXPORT HANDLERS *************************************************** */
    /* ************************************************************************************************************************** */

    /**
     * This is the simple wrapper for [ThreadUtils.SequencedThreadRunnable]
     * And will call [internalStartExport] after preparing the result Uri
     */
    private val startExportRunnable = object : ThreadUtils.SequencedThreadRunnable("startExport") {
        override fun run() {
            val stateHandler = this@EditorActivity.stateHandler

            val editorSaveState = stateHandler[EditorSaveState::class]
            // A second save while an export is running is logged and dropped, so repeated save
            // clicks start at most one export.
            if (editorSaveState.isInExportMode) {
                Log.e("IMGLY", "Still in export")
            } else {
                // The save state is reset before the output Uri is prepared, so nothing from an
                // earlier attempt reaches the new export.
                editorSaveState.reset()
                editorSaveState.prepareOutputUri(this@EditorActivity) { this@EditorActivity.internalStartExport(stateHandler) }
            }
        }
    }

    /**
     * This is the internal part that should be called after the output Uri is set
     *
     * @param stateHandler current active StateHandler
     */
    internal fun internalStartExport(stateHandler: StateHandler) {
        // With a broadcast action set, the export is always dispatched and the result arrives by
        // broadcast; the output mode is only consulted when there is no broadcast action.
        val broadcastAction = resultBroadcastAction
        if (broadcastAction == null) {
            val saveSettings = stateHandler[SaveSettings::class]
            val editorSaveState = stateHandler[EditorSaveState::class]

            // EXPORT_ONLY_SETTINGS_LIST never renders; EXPORT_IF_NECESSARY renders only when the
            // save state reports operations, so an unedited image returns without export.
            val exportIsNecessary: Boolean = when (saveSettings.outputMode) {
                OutputMode.EXPORT_ALWAYS -> true
                OutputMode.EXPORT_ONLY_SETTINGS_LIST -> false
                OutputMode.EXPORT_IF_NECESSARY -> editorSaveState.hasOperations(false)
            }
            if (exportIsNecessary) {
                // In this branch resultBroadcastAction is null, so the dispatcher gets no
                // broadcast action and the result is delivered through saveResult below.
                RenderServiceDispatcher.startExport(this, stateHandler, resultBroadcastAction, resultBroadcastPermission)
                stateHandler[ProgressState::class].notifyExportStart()
                editorSaveState.saveResult(this) { _, inputUri, resultUri -> this@EditorActivity.onResultReady(inputUri, resultUri, true) }
            } else {
                // Without an export the loaded source is reported as the input, there is no result
                // Uri, and the status becomes DONE_WITHOUT_EXPORT.
                onResultReady(stateHandler[LoadSettings::class].source, null, false)
            }
        } else {
            RenderServiceDispatcher.startExport(this, stateHandler, broadcastAction, resultBroadcastPermission)
        }
    }

    /**
     * Builds the result on a worker thread, then sets it and finishes the activity on the UI thread.
     *
     * @param hasExported true if the result was exported
     */
    protected fun onResultReady(inputUri: Uri?, resultUri: Uri?, hasExported: Boolean) {
        // The settings list dump is built on the worker, and the result is set on the UI thread;
        // notifyExportFinish runs before finish so progress listeners see the end while the
        // activity is still alive.
        ThreadUtils.getWorker().addTask(object : ThreadUtils.SequencedThreadRunnable("OnResultSaving") {
            override fun run() {
                val resultBuilder = EditorSDKResult.Builder(
                        if (hasExported) EditorSDKResult.Status.EXPORT_DONE else EditorSDKResult.Status.DONE_WITHOUT_EXPORT)
                resultBuilder.setSettingsList(stateHandler.createSettingsListDump())
                resultBuilder.setSourceUri(inputUri)
                resultBuilder.setResultUri(resultUri)
                runOnUi(object : ThreadUtils.MainThreadRunnable() {
                    public override fun run() {
                        stateHandler[ProgressState::class].notifyExportFinish()
                        setResult(resultBuilder)
                        finish()
                    }
                })
            }
        })
    }

    /**
     * This function will called when the export is starts
     */
    fun onExportRenderingStarts() {
        finish()
    }

    /* ************************************************************************************************************************** */
    /* ********************************************* RESULT HANDLERS ************************************************ */
    /* ************************************************************************************************************************** */

    /**
     * Send the result as broadcast if a broadcast action is set, otherwise set it as the activity result.
     *
     * @param result the final result state of th editor
     */
    fun setResult(result: EditorSDKResult.Builder) {
        // A broadcast is sent for every status, including CANCELED; on the activity-result path
        // any status other than the three handled below sets no result at all.
        if (resultBroadcastAction != null) {
            val intent = result.intent
            intent.action = resultBroadcastAction
            sendBroadcast(intent, resultBroadcastPermission)
        } else
            when (result.status) {
                EditorSDKResult.Status.CANCELED -> {
                    this.setResult(Activity.RESULT_CANCELED, result.intent)
                }
                EditorSDKResult.Status.DONE_WITHOUT_EXPORT, EditorSDKResult.Status.EXPORT_DONE -> {
                    this.setResult(Activity.RESULT_OK, result.intent)
                }
                else -> {
                }
            }
    }

    /**
     * Queue the [startExportRunnable] on the worker thread.
     */
    fun onSaveClicked() {
        // Tasks on the worker run in sequence, so this runnable never overlaps with itself.
        ThreadUtils.getWorker().addTask(startExportRunnable)
    }
}
