package app.upload.bridge

import logging.Logger
import app.thumbnail.UploadUtil

import android.content.Context

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadParams

import java.util.Date

/**
 * Emits backup progress events to the React Native (JS) layer.
 *
 * Two event types are emitted:
 * 1. **BackupProgress** — aggregate backup state (images remaining, scanning, battery)
 * 2. **UploadProgress** — per-file status (complete, 404, 507, 403, error)
 *
 * Event type strings:
 * - `'COMPLETE'`  — Upload completed successfully
 * - `'ERROR_404'` — File not found (response 404 or 400)
 * - `'ERROR_507'` — Insufficient storage
 * - `'ERROR_403'` — Access denied
 * - `'ERROR'`     — Generic upload error
 */
object BackupProgressEmitter {

    /**
     * Fallback used by emitEvent when the caller's context is not a ReactApplicationContext. It
     * stays null until setReactContext is called.
     */
    private var reactContext: ReactApplicationContext? = null
    /**
     * Epoch ms of the last emitted BackupProgress event. It is shared by every caller because this
     * is a singleton object.
     */
    private var lastEventTime: Long = 0

    /**
     * Stores a reference to the React Native context, used when the caller
     * passes a context that is not a [ReactApplicationContext].
     */
    fun setReactContext(context: ReactApplicationContext) {
        reactContext = context
    }

    /**
     * Emits a "BackupProgress" event to JS.
     *
     * Throttled to at most once per second.
     *
     * @param thumbnailFileId  Thumbnail file id of the last uploaded file; omitted when null or empty.
     * @param imagesLeft       Number of images remaining to upload.
     * @param totalImages      Total images requiring upload.
     * @param isScanning       Whether a scan is in progress.
     * @param isLowPowerMode   Whether the device is in low power / low battery mode.
     */
    /**
     * @param isDeviceFull  true to send the 'isDeviceFull' key to JS.
     * @param isDeviceConnected  value sent as 'isDeviceConnected'.
     * @param isDeviceOffline    value sent as 'isDeviceOffline'.
     * @param isAccessDenied    value sent as 'isAccessDenied'.
     * @param isRootNotFound    value sent as 'isRootNotFound'.
     */
    fun sendBackupProgress(
        context: Context?,
        thumbnailFileId: String?,
        imagesLeft: Int,
        imageTotalOnPause: Int,
        totalImages: Int,
        isScanning: Boolean,
        isLowPowerMode: Boolean,
        isDeviceFull: Boolean,
        isPause: Boolean,
        isAccessDenied: Boolean,
        isRootNotFound: Boolean,
        isDeviceConnected: Boolean = true,
        isDeviceOffline: Boolean = false

    ) {
        // Guard: only emit if backup progress reporting is enabled.
        if (!AccountHelper.getEnableBackupProgress(context!!)) return

        // Throttle: at most once per second.
        // Exception: always emit on completion (imagesLeft == 0), while scanning, or in low power mode.
        val now = Date().time
        // Drops in-progress updates inside a 1000 ms window. With an emit at 10000 ms, a call at
        // 10400 returns here and one at 11000 passes. Completion, scanning and low power skip the
        // throttle, so those events are never dropped by it.
        if (imagesLeft != 0 && !isScanning && !isLowPowerMode && now < this.lastEventTime + 1000L) {
            return
        }

        // On completion without a low power flag, query the battery state
        val effectiveLowPowerMode = if (imagesLeft == 0 && !isLowPowerMode) {
            // The battery is queried only on completion, and only when the caller did not already
            // report low power.
            UploadUtil.isBatteryCritical(context, true)
        } else {
            isLowPowerMode
        }

        // Set only after the enable guard and the throttle pass, so dropped calls do not extend
        // the window.
        this.lastEventTime = now

        val params = Arguments.createMap().apply {
            putBoolean("isDeviceConnected", isDeviceConnected)
            putBoolean("isDeviceOffline", isDeviceOffline)
            putBoolean("isDeviceSelected", true)
            // Paused images count as remaining: 3 left plus 5 on pause reports 8.
            putInt("ImagesLeft", imagesLeft + imageTotalOnPause)
            // The total is reported as 0 while paused.
            putInt("ImagesTotal", if (isPause) 0 else totalImages)
            // Completion looks at imagesLeft alone, so it can be true while ImagesLeft is non-zero
            // from paused images.
            putBoolean("isCompleted", imagesLeft == 0)
            putBoolean("isScanning", isScanning)
            putBoolean("isLowPowerMode", effectiveLowPowerMode)
            putBoolean("IsPaused", isPause)
            putBoolean("isAccessDenied", isAccessDenied)
            putBoolean("isRootNotFound", isRootNotFound)
            // The key is absent, not false, when the device is not full.
            if (isDeviceFull) putBoolean("isDeviceFull", true)
            thumbnailFileId?.let {
                if (it.isNotEmpty()) {
                    putString("ThumbnailFileId", it)
                }
            }
        }

        emitEvent(context, "BackupProgress", params)
    }

    /**
     * Emits an "UploadProgress" event to JS for a specific file.
     *
     * Maps upload result codes to backup progress event types:
     * - success      → `COMPLETE`
     * - response 404 → `ERROR_404`
     * - response 400 → `ERROR_404`
     * - response 507 → `ERROR_507`
     * - response 403 → `ERROR_403`
     * - other error  → `ERROR`
     */
    fun sendUploadProgress(context: Context, success: Boolean, params: UploadParams) {
        val (eventType, messageCode) = when {
            success -> "COMPLETE" to "UploadComplete"
            params.responseCode == 404 -> "ERROR_404" to "FileNotFound"
            // A 400 is reported as the same not-found event as a 404.
            params.responseCode == 400 -> "ERROR_404" to "FileNotFound"
            params.responseCode == 507 -> "ERROR_507" to "NotEnoughSpace"
            params.responseCode == 403 -> "ERROR_403" to "Forbidden"
            else -> "ERROR" to ""
        }

        val paramsMap = Arguments.createMap().apply {
            putString("fileId", params.taskId)
            putString("folderId", params.targetFolderId)
            putString("type", eventType)

            // Include the message code when there is one
            if (messageCode.isNotEmpty()) {
                // Generic errors carry no messageCode key.
                putString("messageCode", messageCode)
            }

            // Include fileGroupId when it is set
            if (params.fileGroupId != "") {
                // An empty fileGroupId leaves the key out.
                putString("fileGroupId", params.fileGroupId)
            }
        }

        emitEvent(context, "UploadProgress", paramsMap)
    }

    // ─────────────────────────────────────────────────────────────────
    // Internal
    // ─────────────────────────────────────────────────────────────────

    /**
     * Resolves the React context to use for event emission.
     * Prefers the provided [context]; falls back to the stored [reactContext].
     * The event is skipped when neither is available.
     */
    private fun emitEvent(context: Context, eventName: String, params: WritableMap) {
        try {
            // A non-React context falls back to the stored one. With neither, the event is skipped
            // without logging.
            val ctx = (context as? ReactApplicationContext) ?: reactContext
                ?: return
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, params)
        } catch (e: Exception) {
            // Emit failures are logged and not rethrown, so callers never see them.
            Logger.e("%s: React sendEvent exception %s", "Upload", e.message)
        }
    }
}
