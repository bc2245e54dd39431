/*
 * Accumulates byte and file counts for auto and manual uploads, turns them into Localytics event
 * attributes and sends events through the Localytics SDK. Callers report each finished transfer to
 * recordTransfer, then call getParams to take and reset a snapshot, and pass that snapshot to
 * trackEvent, which tags the event and asks for an upload. recordSessionStart must run before the
 * auto snapshot is taken for a duration to be filled in. startSession and uploadAndCloseSession
 * open and close the SDK session, but only when the account setting allows it.
 */
package app.analytics.localytics

import android.content.Context
import com.localytics.androidx.Localytics
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadParams
import app.thumbnail.UploadUtil.runBlockingOperation
import kotlinx.coroutines.sync.Mutex
import logging.Logger
import java.text.DecimalFormat
import java.util.Date

/**
 * Process-wide upload counters, kept separately for auto and manual uploads. The counters are read
 * and changed only under COUNTER_LOCK.
 */
object LocalyticsTracker {

    /**
     * Passed to runBlockingOperation around every counter access, so that a snapshot and its reset
     * in buildParams cannot interleave with a recordTransfer.
     */
    private val COUNTER_LOCK = Mutex()
    /**
     * Passed to runBlockingOperation in scheduleUpload, so that lastUploadMillis is checked and
     * written inside one block.
     */
    private val UPLOAD_LOCK = Mutex()
    /**
     * Starts at 0, so the first uploadIfDue call always passes the time check.
     */
    private var lastUploadMillis: Long = 0

    private var autoUploadBytes: Long = 0
    private var autoUploadFiles = 0
    private var autoPhotoCount = 0
    private var autoVideoCount = 0

    private var manualUploadBytes: Long = 0
    private var manualUploadFiles = 0
    private var manualPhotoCount = 0
    private var manualVideoCount = 0

    /**
     * Zero means no start has been recorded, and buildParams then leaves the duration unset.
     */
    private var autoSessionStartMillis: Long = 0

    /**
     * Returns true when getSumologEnabled is false; startSession and uploadAndCloseSession then
     * return without calling the SDK.
     */
    private fun isDisabled(context: Context): Boolean {
        return !AccountHelper.getSumologEnabled(context)
    }

    // Uploads at most once every 5 seconds.
    private fun uploadIfDue() {
        val now = Date().time
        // For example, after an upload at 10_000 ms, a call at 14_999 is skipped and a call at
        // 15_000 uploads.
        if (now >= lastUploadMillis + 5 * 1000) {
            lastUploadMillis = now
            Localytics.upload()
        }
    }

    private fun scheduleUpload() {
        runBlockingOperation(UPLOAD_LOCK) { uploadIfDue() }
    }

    /**
     * Callers must hold COUNTER_LOCK, because this adds to the counters without locking.
     */
    private fun countTransfer(auto: Boolean, bytes: Long, isVideo: Boolean) {
        if (auto) {
            autoUploadBytes += bytes
            autoUploadFiles++
            if (isVideo) autoVideoCount++ else autoPhotoCount++
        } else {
            manualUploadBytes += bytes
            manualUploadFiles++
            if (isVideo) manualVideoCount++ else manualPhotoCount++
        }
    }

    private fun buildEventAttributes(
        eventType: LocalyticsActionType,
        params: LocalyticsParams
    ): MutableMap<String, String>? {
        // An empty snapshot yields null, so trackEvent tags no event for a session in which no
        // files were counted.
        if (params.totalCount == 0) return null
        val attrs = mutableMapOf(
            "Total number of files" to params.totalCount.toString(),
            "Device" to params.deviceType.title,
            "Correlation ID" to params.correlationId
        )
        when (eventType) {
            LocalyticsActionType.START_AUTO_UPLOAD -> {
                attrs["Number of photos"] = params.imagesCount.toString()
                attrs["Number of videos"] = params.videosCount.toString()
            }
            LocalyticsActionType.START_MANUAL_UPLOAD ->
                attrs["Upload context"] = if (params.isCamera) "Take a photo" else "Files and folders"
            LocalyticsActionType.FINISH_AUTO_UPLOAD,
            LocalyticsActionType.FINISH_MANUAL_UPLOAD -> {
                // Bytes are divided by 1024 three times, so 1_610_612_736 bytes becomes "1.500".
                attrs["Total transfer size [GB]"] =
                    DecimalFormat("0.000").format(params.transferredSize.toFloat() / 1024 / 1024 / 1024)
                attrs["Number of photos"] = params.imagesCount.toString()
                attrs["Number of videos"] = params.videosCount.toString()
                // In seconds; this is only set for auto snapshots that had a recorded start, so
                // otherwise it holds the LocalyticsParams default.
                attrs["Duration"] = params.duration.toString()
            }
        }
        return attrs
    }

    // Takes a snapshot of the counters and resets them.
    private fun buildParams(isAuto: Boolean, params: UploadParams): LocalyticsParams {
        val result = LocalyticsParams()
        if (isAuto) {
            result.transferredSize = autoUploadBytes
            result.totalCount = autoUploadFiles
            result.imagesCount = autoPhotoCount
            result.videosCount = autoVideoCount
            autoUploadBytes = 0
            autoUploadFiles = 0
            autoPhotoCount = 0
            autoVideoCount = 0
            if (autoSessionStartMillis > 0) {
                // Integer division drops the fraction: a start at 1_000_000 ms and a current time
                // of 1_090_500 ms give 90. The start is then cleared, so the next auto snapshot
                // needs a new start.
                result.duration = (System.currentTimeMillis() - autoSessionStartMillis) / 1000
                autoSessionStartMillis = 0
            }
        } else {
            result.transferredSize = manualUploadBytes
            result.totalCount = manualUploadFiles
            result.imagesCount = manualPhotoCount
            result.videosCount = manualVideoCount
            manualUploadBytes = 0
            manualUploadFiles = 0
            manualPhotoCount = 0
            manualVideoCount = 0
        }
        result.deviceType = params.deviceType
        result.correlationId = params.sessionId ?: ""
        return result
    }

    private fun setSessionStart(params: LocalyticsParams) {
        // Only the auto branch of buildParams reads this value; manual snapshots ignore it.
        autoSessionStartMillis = params.startTime
    }

    fun recordTransfer(isAuto: Boolean, bytes: Long, isVideo: Boolean) {
        runBlockingOperation(COUNTER_LOCK) {
            countTransfer(isAuto, bytes, isVideo)
        }
    }

    fun uploadAndCloseSession(context: Context) {
        if (isDisabled(context)) return
        try {
            // Pending events are sent before the session is closed.
            Localytics.upload()
            Localytics.closeSession()
        } catch (e: RuntimeException) {
            Logger.d(e)
        }
    }

    /**
     * The block's value comes back from runBlockingOperation and is cast back to LocalyticsParams.
     */
    fun getParams(isAuto: Boolean, params: UploadParams): LocalyticsParams {
        return runBlockingOperation(COUNTER_LOCK) {
            buildParams(isAuto, params)
        } as LocalyticsParams
    }

    fun startSession(context: Context) {
        if (isDisabled(context)) return
        try {
            // The SDK is integrated with the context before the session is opened.
            Localytics.integrate(context)
            Localytics.openSession()
        } catch (e: RuntimeException) {
            Logger.d(e)
        }
    }

    fun recordSessionStart(params: LocalyticsParams) {
        runBlockingOperation(COUNTER_LOCK) {
            setSessionStart(params)
        }
    }

    fun trackEvent(event: LocalyticsActionType, params: LocalyticsParams) {
        val attrs = buildEventAttributes(event, params)
        if (attrs != null) {
            try {
                Localytics.tagEvent(event.title, attrs)
                // Routed through scheduleUpload, so a burst of events leads to at most one upload
                // per five seconds.
                scheduleUpload()
            } catch (e: RuntimeException) {
                Logger.d(e)
            }

        }
    }
}
