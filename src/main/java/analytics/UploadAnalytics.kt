/*
 * Forwards upload analytics to the static listener: each forwarding method calls one listener
 * method, and while listener is null it does nothing. Several names are aliases for the same path.
 * track, trackEvent, logSuccess and logInfoEvent end in trackUploadEvent, while trackError,
 * logError and the logEvent that takes an UploadEvent end in trackUploadFailure. Besides
 * forwarding, the object checks the media read permission, resolves display names and formats
 * times.
 */
package analytics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import app.thumbnail.UploadUtil
import app.upload.bridge.UploadEventListener
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadParams

/**
 * The upload code's one analytics entry: each call goes to the listener that UploadManager.init
 * registered (UploadAnalyticsBridge, which feeds AnalyticsUtil's Sumo log and Localytics).
 */
object UploadAnalytics {
    /**
     * Set from outside; until then it is null, which drops every forwarded event.
     */
    var listener: UploadEventListener? = null

    fun track(context: Context, params: UploadParams, event: UploadEvent) {
        listener?.trackUploadEvent(context, params, event)
    }

    fun trackEvent(context: Context, params: UploadParams, event: UploadEvent) = track(context, params, event)

    fun logSuccess(context: Context, params: UploadParams, event: UploadEvent) = track(context, params, event)

    fun logInfoEvent(context: Context, params: UploadParams, event: UploadEvent) = track(context, params, event)

    fun trackError(context: Context, params: UploadParams, event: UploadEvent) {
        listener?.trackUploadFailure(context, params, event)
    }

    fun logError(context: Context, params: UploadParams, event: UploadEvent) = trackError(context, params, event)

    fun logEvent(context: Context, params: UploadParams, event: UploadEvent) = trackError(context, params, event)

    /**
     * Goes to onFileRetry; logToSumo and logSumoLogicError reach it as well.
     */
    fun logEvent(context: Context, operation: String, message: String, params: UploadParams) {
        listener?.onFileRetry(context, operation, message, params)
    }

    fun logToSumo(context: Context, operation: String, message: String, params: UploadParams) =
        logEvent(context, operation, message, params)

    fun logSumoLogicError(context: Context, operation: String, message: String, params: UploadParams) =
        logEvent(context, operation, message, params)

    fun logSumoMessage(context: Context, operation: SumoLogicMessage, message: String) {
        listener?.logAnalytics(context, operation, message)
    }

    fun logSumoLogicMessage(context: Context, operation: SumoLogicMessage, message: String) =
        logSumoMessage(context, operation, message)

    /** Opens an auto backup session. */
    fun startSession(params: LocalyticsParams) {
        listener?.onBatchError(params)
    }

    /** Closes the auto backup session. */
    fun endSession(params: UploadParams) {
        listener?.onFileCompleted(params)
    }

    /** Sends the collected upload logs at the end of a run. */
    fun sendCompletionEvent(context: Context, params: UploadParams) {
        listener?.onFileStarted(context, params)
    }

    /**
     * Passes the transfer's size and kind on to reportThrottle.
     */
    fun logUpload(isAuto: Boolean, transferredSize: Long, isVideo: Boolean) {
        listener?.reportThrottle(isAuto, transferredSize, isVideo)
    }

    /** Analytics that leave the phone are on: names and ids are then masked. */
    fun isAnalyticsEnabled(context: Context): Boolean = AccountHelper.getSumologEnabled(context)

    /**
     * Gives the same answer as isAnalyticsEnabled.
     */
    fun hidesErrorDetails(context: Context): Boolean = isAnalyticsEnabled(context)

    fun isPermissionDenied(context: Context): Boolean {
        // SDK 33 and above read images through READ_MEDIA_IMAGES; older versions need
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT > 32) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
        return context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * The name a person sees for a file: a content URI's display name, else the last path segment.
     */
    fun getDisplayName(context: Context, name: String): String {
        // Only content URIs are looked up; plain paths skip the resolver.
        if (name.startsWith("content://")) {
            try {
                // Returns the first row's display name at once. A null cursor, an empty result or
                // any exception falls through to the path rule below.
                context.contentResolver.query(Uri.parse(name), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) return it.getString(0) }
            } catch (e: Exception) {
            }
        }
        // For example, "/storage/DCIM/a.jpg" gives "a.jpg", and a name without a slash comes back
        // whole.
        return name.substringAfterLast('/')
    }

    /**
     * Delegates to UploadUtil.formatTimestamp, as LogHelper does.
     */
    fun formatTime(time: Long): String = UploadUtil.formatTimestamp(time)

    fun formatText(context: Context, text: String): String =
        if (isAnalyticsEnabled(context)) getDisplayName(context, text) else text
}
