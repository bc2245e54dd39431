/*
 * Turns a LogInfo into a JSON string of log fields, and per-instance boolean flags decide which
 * optional fields appear. A caller picks a preset with one of the with* methods, which only switch
 * flags on and return the same builder, then calls toJsonString with a Context. No method turns a
 * flag off, so chained presets add up and a reused instance keeps every flag set earlier. The
 * msgid, timestamp, session, userId, app and network fields are always written. The nested objects
 * come from AnalyticsUtil and LogHelper.
 */
package app.analytics

import android.content.Context
import com.selrovik.keystone.android.upload.model.AccountHelper
import logging.Logger
import org.json.JSONObject

class SumoLogBuilder {

    /**
     * These val flags are fixed at true, so their fields are written whatever preset is chosen.
     */
    private val includeApp = true
    /**
     * Optional-field flags start false and only the with* presets set them.
     */
    private var includeAppStatus = false
    private var includeCorId = false
    private var includeCounts = false
    private var includeDevice = false
    private var includeFile = false
    private var includeMessage = false
    private var includeNasType = false
    private var includePhone = false
    private var includeResponseStatus = false
    private var includeUploadManager = false
    private var includeForeground = false
    private var includeExtra = false
    private val includeMsgId = true
    private val includeNetwork = true
    private val includeSession = true
    private val includeTimestamp = true
    private val includeUserId = true

    /**
     * Create json string
     */
    fun toJsonString(logInfo: LogInfo, context: Context): String {
        // Fields are put in this order. An exception from any put or helper call ends the
        // sequence, and the fields already added are still returned.
        val detailObject = JSONObject()
        try {
            if (includeMsgId) {
                detailObject.put("msgid", logInfo.operation)
            }
            if (includeTimestamp) {
                detailObject.put("timestamp", LogHelper.formatTimestamp(System.currentTimeMillis()))
            }
            if (includeSession) {
                // Android's JSONObject.put removes the name when the value is null, so a null
                // sessionId, like a null corId below, leaves no key at all.
                detailObject.put("session", logInfo.sessionId)
            }
            if (includeUserId) {
                detailObject.put("userId", LogHelper.formatUserId(context, logInfo.userId))
            }
            if (includeApp) {
                detailObject.put("app", AnalyticsUtil.appInfoJson(logInfo.deviceInfoObject, context))
            }
            if (includeAppStatus) {
                detailObject.put("appStatus", AnalyticsUtil.appStatusJson(logInfo))
            }
            if (includeCorId) {
                detailObject.put("corid", logInfo.corId)
            }
            if (includeCounts) {
                detailObject.put("counts", AnalyticsUtil.logCountsJson(logInfo))
            }
            if (includeDevice) {
                // Auto-upload jobs take the device id from the auto-backup setting, and all other
                // jobs take it from the manual-upload setting.
                val nasId = if (logInfo.isAutoUploadJob) AccountHelper.getAutoBackupDeviceId(context) else AccountHelper.getManualUploadDeviceId(context)
                detailObject.put("device", AnalyticsUtil.deviceInfoJson(context, nasId))
            }
            if (includeFile) {
                detailObject.put("file", AnalyticsUtil.fileInfoJson(context, logInfo))
            }
            if (includeMessage) {
                detailObject.put("message", logInfo.detail)
            }
            if (includeNasType && logInfo.nasType != null) {
                // The log gets the enum ordinal, not the name, so reordering DeviceType's
                // constants changes the numbers that readers see.
                detailObject.put("NASType", logInfo.nasType!!.ordinal)
            }
            if (includeNetwork) {
                detailObject.put("network", AnalyticsUtil.networkJsonFor(logInfo))
            }
            if (includePhone) {
                detailObject.put("phone", AnalyticsUtil.phoneJson(context, logInfo.deviceInfoObject))
            }
            if (includeResponseStatus) {
                detailObject.put("responseStatus", logInfo.statusCode)
            }
            if (includeUploadManager) {
                detailObject.put("uploadManager", AnalyticsUtil.uploadManagerJson(logInfo.isAutoUploadJob, context))
            }
            if (includeForeground) {
                // Written as the strings true or false rather than as a JSON boolean.
                detailObject.put("foreground", if (logInfo.isForeground) "true" else "false")
            }
        } catch (ex: Exception) {
            // The failure is only logged, and the caller still gets a string.
            Logger.error("Cannot create Generic sumo logs: %s", ex.message)
        }

        return detailObject.toString()
    }

    /**
     * Adds no optional fields and leaves only the always-on ones.
     */
    fun withNone(): SumoLogBuilder {
        return this
    }

    /**
     * Matches withFullDetails except that it sets includeExtra instead of includeUploadManager, so
     * no uploadManager field is written unless another preset adds it.
     */
    fun withAuthDetails(): SumoLogBuilder {
        includeCorId = true
        includeCounts = true
        includeDevice = true
        includeFile = true
        includeMessage = true
        includeNasType = true
        includePhone = true
        includeResponseStatus = true
        includeExtra = true
        includeForeground = true
        return this
    }

    /**
     * Leaves out message, phone, NAS type and response status but includes the upload manager
     * block.
     */
    fun withCoreDetails(): SumoLogBuilder {
        includeCorId = true
        includeCounts = true
        includeDevice = true
        includeFile = true
        includeUploadManager = true
        includeForeground = true
        return this
    }

    /**
     * Switches on every optional field that toJsonString reads, except appStatus.
     */
    fun withFullDetails(): SumoLogBuilder {
        includeCorId = true
        includeCounts = true
        includeDevice = true
        includeFile = true
        includeMessage = true
        includeNasType = true
        includePhone = true
        includeResponseStatus = true
        includeUploadManager = true
        includeForeground = true
        return this
    }

    /**
     * The same as withFullDetails minus NAS type and phone.
     */
    fun withUploadDetails(): SumoLogBuilder {
        includeCorId = true
        includeCounts = true
        includeDevice = true
        includeFile = true
        includeMessage = true
        includeResponseStatus = true
        includeUploadManager = true
        includeForeground = true
        return this
    }

    fun withNetworkDetails(): SumoLogBuilder {
        includeCorId = true
        includeCounts = true
        includeDevice = true
        includeFile = true
        includeMessage = true
        includeForeground = true
        return this
    }

    /**
     * Sets no phone flag. The result equals withNetworkDetails without the foreground field.
     */
    fun withPhoneDetails(): SumoLogBuilder {
        includeCorId = true
        includeCounts = true
        includeDevice = true
        includeFile = true
        includeMessage = true
        return this
    }

    fun withCorIdAndLog(): SumoLogBuilder {
        includeCorId = true
        includeMessage = true
        includeResponseStatus = true
        includeForeground = true
        return this
    }

    fun withMessageAndPhone(): SumoLogBuilder {
        includeMessage = true
        includePhone = true
        return this
    }

    /**
     * The only preset that enables appStatus, which AnalyticsUtil.appStatusJson builds from the
     * whole LogInfo.
     */
    fun withAppDetails(): SumoLogBuilder {
        includeDevice = true
        includePhone = true
        includeAppStatus = true
        includeNasType = true
        includeMessage = true
        includeForeground = true
        return this
    }

    /**
     * Like withAppDetails, but it trades appStatus and NAS type for counts and file info.
     */
    fun withFileAndDevice(): SumoLogBuilder {
        includeCounts = true
        includeDevice = true
        includeFile = true
        includeMessage = true
        includePhone = true
        includeForeground = true
        return this
    }
}
