/*
 * Forwards upload-pipeline callbacks to two analytics back ends. AnalyticsUtil receives upload
 * logs, failure logs, operation messages, JSON statistics and id-tagged log entries.
 * LocalyticsTracker receives transfer sizes and upload start and finish events. Each override
 * makes a direct delegation and passes its arguments straight through. The class holds no state of
 * its own, so call order and threading follow whatever invokes the UploadEventListener.
 */
package app.analytics

import android.content.Context
import app.analytics.localytics.LocalyticsTracker
import app.upload.bridge.UploadEventListener
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import org.json.JSONObject

class UploadAnalyticsBridge : UploadEventListener {
    override fun trackUploadEvent(context: Context, params: UploadParams, uploadEvent: UploadEvent) {
        AnalyticsUtil.addUploadLog(context, params, uploadEvent)
    }

    override fun trackUploadFailure(context: Context, params: UploadParams, uploadEvent: UploadEvent) {
        AnalyticsUtil.addFailedUploadLog(context, params, uploadEvent)
    }

    override fun logAnalytics(context: Context, operation: SumoLogicMessage, message: String) {
        AnalyticsUtil.logOperationA(context, operation, message)
    }

    override fun sendJsonEvent(context: Context, details: JSONObject, sessionId: String, deviceId: String) {
        AnalyticsUtil.logStatistics(context, details, sessionId, deviceId)
    }

    /**
     * Passes the byte count and both flags unchanged to recordTransfer, in the same argument
     * order.
     */
    override fun reportThrottle(isAuto: Boolean, bytes: Long, isVideo: Boolean) {
        LocalyticsTracker.recordTransfer(isAuto, bytes, isVideo)
    }

    /**
     * Tracks START_MANUAL_UPLOAD with the given params as they are; the let only binds params to
     * it.
     */
    override fun onBatchComplete(params: LocalyticsParams) {
        params.let { LocalyticsTracker.trackEvent(LocalyticsActionType.START_MANUAL_UPLOAD, it) }
    }

    override fun onBatchError(params: LocalyticsParams) {
        params.let {
            // Records the session start with these params before tracking START_AUTO_UPLOAD, so
            // both calls share one LocalyticsParams object.
            LocalyticsTracker.recordSessionStart(it)
            LocalyticsTracker.trackEvent(LocalyticsActionType.START_AUTO_UPLOAD, it)
        }
    }

    override fun startBackup(context: Context, operation: String, details: String, corId: String?, sessionId: String, sessionCount: Int, autoUpload: Boolean, deviceType: DeviceType) {
        // A null corId is passed on as an empty string, so logWithIds always receives a non-null
        // value.
        AnalyticsUtil.logWithIds(context, operation, details, corId ?: "", sessionId, sessionCount, autoUpload, deviceType)
    }

    /**
     * Only flushes logs for the file's params; nothing is sent to LocalyticsTracker here.
     */
    override fun onFileStarted(context: Context, params: UploadParams) {
        AnalyticsUtil.flushLogs(context, params)
    }

    override fun onFileRetry(context: Context, operation: String, details: String, params: UploadParams) {
        AnalyticsUtil.logWithParams(context, operation, details, params)
    }

    override fun onFileCompleted(params: UploadParams) {
        // Builds event params with getParams(true, params) and tracks FINISH_AUTO_UPLOAD;
        // onFileFailed below differs only in passing false and tracking FINISH_MANUAL_UPLOAD.
        LocalyticsTracker.trackEvent(LocalyticsActionType.FINISH_AUTO_UPLOAD, LocalyticsTracker.getParams(true, params))
    }

    override fun onFileFailed(params: UploadParams) {
        LocalyticsTracker.trackEvent(LocalyticsActionType.FINISH_MANUAL_UPLOAD, LocalyticsTracker.getParams(false, params))
    }
}
