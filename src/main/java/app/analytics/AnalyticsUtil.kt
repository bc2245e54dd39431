package app.analytics

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import app.auth0.TokenStore
import logging.Logger
import app.route.UploadRouteManager
import app.thumbnail.Pair2
import app.thumbnail.ProjectType
import app.thumbnail.UploadUtil
import app.upload.AutoBackupUploadManager
import app.upload.ManualUploadManager
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Central entry point for Sumo Logic diagnostic logging.
 *
 * Assembles structured JSON payloads — phone, app, network, upload manager
 * counts, statistics, and per-file error details — and hands them to
 * [LogHelper].
 */
object AnalyticsUtil {

    /** Logs [operation] without file, request, session or device details. */
    private fun logInternal(context: Context, operation: String, details: String, autoUpload: Boolean) {
        // There is no file, request id, session id, session count or device type, so the later
        // blocks get empty or zero values.
        enqueueLog(context, operation, details, FileInfo(), "", "", 0, autoUpload, null)
    }

    /** Copies the current queue counts onto [logInfo]. */
    private fun applyQueueCounts(context: Context, logInfo: LogInfo) {
        // logInfo.isForeground is passed where queueCounts expects the auto-upload flag. For auto
        // uploads, the sessionCount argument is not used.
        val counts = queueCounts(context, logInfo.isForeground, logInfo.sessionCount)
        logInfo.uploadCount = counts.first
        logInfo.retryCount = counts.second
    }

    /**
     * Builds the per-file error payload (`TRANSFER_ERRORS`) for [params].
     */
    private fun buildErrorJson(context: Context, params: UploadParams, array: JSONArray): String {
        val counts = queueCounts(context, params.isAutoUpload, params.sessionCount)
        // The route type comes from the auto or manual route settings, matching the flow in
        // params.
        val type = UploadRouteManager.getInstance(context).settingsFor(params.isAutoUpload).routeType
        // The "ANDROID_A: " or "ANDROID_M: " prefix tells auto-backup messages apart from
        // manual-upload messages under the same message id.
        val s = "${if (params.isAutoUpload) "ANDROID_A: " else "ANDROID_M: "}${SumoLogicMessage.TRANSFER_ERRORS}"

        val json = JSONObject()
        try {
            json.put("timestamp", LogHelper.formatTimestamp(System.currentTimeMillis()))
            json.put("msgid", s)
            json.put("userId", LogHelper.anonymize(context, AccountHelper.getUserId(context)!!))
            json.put("session", params.sessionId)
            // deviceInfo is built once per block, so memory and battery are read twice for one
            // payload.
            json.put("phone", phoneJson(context, deviceInfo(context)))
            json.put("app", appInfoJson(deviceInfo(context), context))
            json.put("network", networkJson(type, networkType(context)))
            json.put("uploadManager", uploadManagerJson(params.isAutoUpload, context))
            json.put("counts", countsJson(counts.first, counts.second))
            json.put("device", deviceInfoJson(context, params.deviceId))
            json.put("message", array)
        } catch (e: JSONException) {
            e.printStackTrace()
            // On a JSON failure, "" is returned, and callers submit it without checking.
            return ""
        }
        return json.toString()
    }

    /**
     * Builds the aggregate statistics payload (`TRANSFER_STATISTIC`) for
     * [params].
     */
    private fun buildStatisticJson(context: Context, params: UploadParams, statistics: JSONObject): String {
        val counts = queueCounts(context, params.isAutoUpload, params.sessionCount)
        val type = UploadRouteManager.getInstance(context).settingsFor(params.isAutoUpload).routeType
        val s = "${if (params.isAutoUpload) "ANDROID_A: " else "ANDROID_M: "}${SumoLogicMessage.TRANSFER_STATISTIC}"

        val json = JSONObject()
        try {
            json.put("timestamp", LogHelper.formatTimestamp(System.currentTimeMillis()))
            json.put("msgid", s)
            json.put("userId", LogHelper.anonymize(context, AccountHelper.getUserId(context)!!))
            json.put("session", params.sessionId)
            json.put("phone", phoneJson(context, deviceInfo(context)))
            json.put("app", appInfoJson(deviceInfo(context), context))
            json.put("network", networkJson(type, networkType(context)))
            json.put("uploadManager", uploadManagerJson(params.isAutoUpload, context))
            json.put("counts", countsJson(counts.first, counts.second))
            json.put("device", deviceInfoJson(context, params.deviceId))
            json.put("message", statistics)
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }
        return json.toString()
    }

    /** Formats the pair returned by [UploadUtil.getBatteryStatus] into a summary string. */
    private fun batteryText(batteryStatus: Pair2<Boolean, Int>): String {
        // For example, Pair2(true, 80) gives "80% (charging)".
        var s = if (batteryStatus.first) "charging" else "discharging"
        return "${batteryStatus.second}% ($s)"
    }

    /** Builds the `counts` block embedded in every Sumo log payload. */
    private fun countsJson(pending: Int, tasks: Int): JSONObject {
        val json = JSONObject()
        try {
            json.put("pending", pending)
            json.put("tasks", tasks)
            return json
        } catch (e: Exception) {
            Logger.error("Cannot create Counts sumo object")
            return JSONObject()
        }
    }

    /** Builds the `network` block (route and transport type) embedded in every Sumo log payload. */
    private fun networkJson(type: RouteType, connType: String): JSONObject {
        val json = JSONObject()
        try {
            // With NO_ROUTE, the connRoute key is left out entirely. connType is still written,
            // even when it is "".
            if (type != RouteType.NO_ROUTE) {
                json.put("connRoute", type.title)
            }
            json.put("connType", connType)
            return json
        } catch (e: Exception) {
            Logger.error("Cannot create Network sumo object")
            return JSONObject()
        }
    }

    /** Resolves the active transport type (WIFI, Cellular, or empty) when available. */
    private fun networkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the result is "", the same as an unknown transport.
        val activeNetwork = connectivityManager.activeNetwork ?: return ""
        try {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return ""
            // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
            // "WIFI". Any other transport, or a SecurityException, yields "".
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "WIFI"
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "Cellular"
            }
        } catch (e: SecurityException) {
            // ignore
        }
        return ""
    }

    /** Returns the upload-manager pending count and task count for the active flow. */
    private fun queueCounts(context: Context, autoUpload: Boolean, sessionCount: Int): Pair2<Int, Int> {
        // For auto backup, the second count is the manager's totalImageCount and sessionCount is
        // ignored. For manual upload, the second count is the caller's sessionCount.
        if (autoUpload) {
            val uploadManager = AutoBackupUploadManager.getInstance(context)
            return Pair2(
                uploadManager.getJobCount(AccountHelper.getAutoBackupDeviceId(context)),
                uploadManager.getTotalImageCount()
            )
        } else {
            val uploadManager = ManualUploadManager.getInstance(context)
            return Pair2(
                uploadManager.getJobCount(AccountHelper.getManualUploadDeviceId(context)),
                sessionCount
            )
        }
    }

    /** Collects build, hardware, and runtime device information into one object. */
    private fun deviceInfo(context: Context): DeviceInfoObject {
        return DeviceInfoObject(
            AccountHelper.getAppBuildNumber(context),
            AccountHelper.getAppVersionNumber(context),
            AccountHelper.getSystemVersion(context),
            AccountHelper.getManufacturer(context),
            AccountHelper.getDeviceOs(context),
            AccountHelper.getDeviceIdentifier(context),
            AccountHelper.getDeviceModel(context),
            memoryText(context),
            batteryText(UploadUtil.getBatteryStatus(context))
        )
    }

    /** Formats current available memory as a human-readable percent and MB summary. */
    private fun memoryText(context: Context): String {
        val memoryInfo = ActivityManager.MemoryInfo()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(memoryInfo)
        // The percentage is computed in double so that integer division does not truncate it to 0.
        // For example, 2 GiB free of 8 GiB gives 25.0 before rounding.
        val freePercent = Math.round(memoryInfo.availMem * 100.0 / memoryInfo.totalMem)
        // 1048576 is 1024 × 1024, so bytes become whole MB, rounded down. For example, 2147483648
        // bytes gives 2048.
        val availableMb = memoryInfo.availMem / 1048576L
        val totalMb = memoryInfo.totalMem / 1048576L
        return "free ${availableMb}MB($freePercent%) of ${totalMb}MB"
    }

    /** Returns the user-set device name, or manufacturer and model when none is set. */
    private fun deviceName(context: Context): String {
        val secureName = Settings.Secure.getString(context.contentResolver, "device_name")
        // A null secure setting, or an anonymized name that comes out empty, falls through to the
        // fallback below. The fallback uses the Build values as they are.
        var name = if (secureName != null) LogHelper.anonymize(context, secureName) else ""

        if (TextUtils.isEmpty(name)) {
            name = Build.MANUFACTURER + " " + Build.MODEL
        }
        return name
    }

    /** Builds a [LogInfo] entry and hands it to [LogHelper]; skipped when Sumo logging is off or no user id is set. */
    private fun enqueueLog(
        context: Context,
        operation: String,
        details: String,
        fileInfo: FileInfo,
        corId: String,
        sessionId: String,
        sessionCount: Int,
        autoUpload: Boolean,
        deviceType: DeviceType?
    ) {
        // The enabled check comes before the user id lookup. `!!` throws NullPointerException if
        // the stored user id is null.
        if (!AccountHelper.getSumologEnabled(context)) return

        val userId = LogHelper.anonymize(context, AccountHelper.getUserId(context)!!)
        // If the anonymized user id is empty, nothing is logged.
        if (userId.isEmpty()) return

        val settings = UploadRouteManager.getInstance(context).settingsFor(autoUpload)
        // A null or empty refresh token counts as no auth details.
        val hasAuth = !TextUtils.isEmpty(TokenStore.getRefreshToken(context))
        val logInfo = LogInfo(
            userId,
            autoUpload,
            operation,
            details,
            hasAuth,
            settings.routeType,
            AccountHelper.getEnableCellular(context),
            AccountHelper.getEnableBackup(context),
            networkType(context),
            fileInfo,
            corId,
            sessionId,
            sessionCount,
            deviceType,
            deviceInfo(context),
            0,
            AccountHelper.getEnableBackupProgress(context)
        )
        // LogInfo is built with no queue counts, so they are filled in afterwards. The
        // logInfo.isForeground value is what picks the auto or manual manager here.
        applyQueueCounts(context, logInfo)
        LogHelper.submit(logInfo, context)
    }

    /**
     * Logs an operation message with an auto-upload ("A") or manual ("M") prefix.
     *
     * @param context preference scope source
     * @param operation log operation name
     * @param message operation message
     * @param autoUpload true for auto backup, false for manual upload
     */
    fun logOperation(context: Context, operation: SumoLogicMessage, message: String, autoUpload: Boolean) {
        // operation.name is used, so the message id is the enum constant name with the flow
        // prefix.
        val prefixedMessage = "${if (autoUpload) "ANDROID_A: " else "ANDROID_M: "}${operation.name}"
        logInternal(context, prefixedMessage, message, autoUpload)
    }

    /**
     * Logs an auto-upload operation message with an `ANDROID_A:` prefix.
     *
     * @param context preference scope source
     * @param operation log operation name
     * @param message operation message
     */
    fun logOperationA(context: Context, operation: SumoLogicMessage, message: String) {
        // This always logs as auto backup.
        logOperation(context, operation, message, true)
    }

    /**
     * Builds and submits an `AUTOBACKUP_PREPARING_COMPLETED` payload carrying
     * [statistics].
     *
     * @param context preference scope and log owner context
     * @param statistics statistics payload object
     * @param sessionId upload session identifier for the payload
     * @param deviceId selected backup device identifier for the payload
     */
    fun logStatistics(context: Context, statistics: JSONObject, sessionId: String, deviceId: String) {
        // 0 is passed as sessionCount because the auto-upload path of queueCounts never reads it.
        val counts = queueCounts(context, true, 0)
        val s = "ANDROID_A: ${SumoLogicMessage.AUTOBACKUP_PREPARING_COMPLETED}"
        val settings = UploadRouteManager.getInstance(context).settingsFor(true)

        val json = JSONObject()
        try {
            json.put("timestamp", LogHelper.formatTimestamp(System.currentTimeMillis()))
            json.put("msgid", s)
            json.put("userId", LogHelper.anonymize(context, AccountHelper.getUserId(context)!!))
            json.put("session", sessionId)
            json.put("phone", phoneJson(context, deviceInfo(context)))
            json.put("app", appInfoJson(deviceInfo(context), context))
            json.put("network", networkJson(settings.routeType, networkType(context)))
            json.put("uploadManager", uploadManagerJson(true, context))
            json.put("counts", countsJson(counts.first, counts.second))
            json.put("device", deviceInfoJson(context, deviceId))
            json.put("message", statistics)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        val payload = json.toString()
        LogHelper.submitPayload(context, payload)
    }

    /**
     * Records an error-channel payload for [event] as part of [params].
     *
     * Does nothing when Sumo logging is off or no event entries are returned.
     * The work runs in a coroutine.
     *
     * @param context preference scope, lifecycle, and log owner context
     * @param params upload log payload parameters including the event pipeline
     * @param event upload event data to summarize
     */
    fun addFailedUploadLog(context: Context, params: UploadParams, event: UploadEvent) {
        // Each call creates a new scope with no parent and keeps no job, so the work cannot be
        // cancelled from here and may outlive the caller.
        CoroutineScope(Dispatchers.IO).launch {
            if (!AccountHelper.getSumologEnabled(context)) {
                return@launch
            }
            // If no event entries are returned, nothing is submitted.
            val array = UploadSummaryBuilder.reportEventArray(context, params, event) ?: return@launch
            val payload = buildErrorJson(context, params, array)
            LogHelper.submitPayload(context, payload)
        }
    }

    /**
     * Records a statistics-channel payload for [event] as part of [params].
     *
     * Does nothing when Sumo logging is off or no event object is returned.
     * The work runs in a coroutine.
     *
     * @param context preference scope, lifecycle, and log owner context
     * @param params upload log payload parameters including the event pipeline
     * @param event upload event whose statistics should be appended
     */
    fun addUploadLog(context: Context, params: UploadParams, event: UploadEvent) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!AccountHelper.getSumologEnabled(context)) {
                return@launch
            }
            // If no statistics object is returned, nothing is submitted.
            val json = UploadSummaryBuilder.reportEvent(context, params, event) ?: return@launch
            val payload = buildStatisticJson(context, params, json)
            LogHelper.submitPayload(context, payload)
        }
    }

    /**
     * Flushes the collected summary statistics and per-file error logs.
     *
     * Does nothing when Sumo logging is off. Picks the auto backup or manual
     * upload summaries by `lastLogged.isAutoUpload`, then submits a
     * `TRANSFER_STATISTIC` payload followed by a `TRANSFER_ERRORS` payload,
     * each only when present. The work runs in a coroutine.
     *
     * @param context preference scope, lifecycle, and log owner context
     * @param lastLogged most recently recorded upload log payload
     */
    fun flushLogs(context: Context, lastLogged: UploadParams) {
        // Unlike the other two methods, the enabled check runs on the caller's thread before the
        // coroutine starts.
        if (!AccountHelper.getSumologEnabled(context)) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Auto uploads flush the retry summary, and manual uploads flush the plain summary.
            val json = if (lastLogged.isAutoUpload) {
                UploadSummaryBuilder.flushRetrySummary(context)
            } else {
                UploadSummaryBuilder.flushSummary(context)
            }
            // The statistics and error payloads are independent, and either one may be skipped.
            // Statistics are always submitted first.
            if (json != null) {
                val statistics = buildStatisticJson(context, lastLogged, json)
                LogHelper.submitPayload(context, statistics)
            }

            // The error array is flushed after the statistics for the same flow.
            val array = if (lastLogged.isAutoUpload) {
                UploadSummaryBuilder.flushRetryLogArray(context)
            } else {
                UploadSummaryBuilder.flushLogArray(context)
            }
            if (array != null) {
                val errors = buildErrorJson(context, lastLogged, array)
                LogHelper.submitPayload(context, errors)
            }
        }
    }

    /** Builds the app status block — auth state, cellular and auto backup settings. */
    fun appStatusJson(logInfo: LogInfo): JSONObject {
        val json = JSONObject()
        try {
            json.put("authDetailsSet", logInfo.isAuthDetails)
            json.put("cellularDataEnabled", logInfo.isCellularUpload)
            json.put("autoBackupEnabled", logInfo.isAutoBackup)
            return json
        } catch (e: Exception) {
            Logger.error("Cannot create App Status sumo object")
            return JSONObject()
        }
    }

    /** Builds the `app` block — version, build, and project type. */
    fun appInfoJson(deviceInfoObject: DeviceInfoObject, context: Context): JSONObject {
        val json = JSONObject()
        try {
            json.put("version", deviceInfoObject.appVersion)
            json.put("build", deviceInfoObject.appBuild)
            json.put("type", ProjectType.getProjectType(context))
            return json
        } catch (e: Exception) {
            Logger.error("Cannot create App Info sumo object")
            return JSONObject()
        }
    }

    /** Builds the log-info `counts` block — pending and task counts at log time. */
    fun logCountsJson(logInfo: LogInfo): JSONObject {
        return countsJson(logInfo.uploadCount, logInfo.retryCount)
    }

    /** Builds the `device` block from the device identifier. */
    fun deviceInfoJson(context: Context, deviceId: String): JSONObject {
        // JSONObject.put returns the same object, so the chained result is the filled block.
        try {
            return JSONObject().put("id", LogHelper.anonymize(context, deviceId))
        } catch (e: Exception) {
            Logger.error("Cannot create DeviceInfo sumo object")
            return JSONObject()
        }
    }

    /** Builds the file block — retries, folder, name, type, and size. */
    fun fileInfoJson(context: Context, logInfo: LogInfo): JSONObject {
        val json = JSONObject()
        try {
            val fileInfo = logInfo.fileInfo
            val fileName = fileInfo?.fileName
            // When there is no file info or no file name, the file block is an empty JSON object.
            if (fileInfo != null && fileName != null) {
                // the first attempt is not reported as a retry
                val retries = if (fileInfo.retries > 0) fileInfo.retries - 1 else fileInfo.retries
                // For example, a stored retries of 3 is reported as 2, and 0 stays 0.
                json.put("retries", retries)
                json.put("folder", fileInfo.parentFolder)
                json.put("name", LogHelper.anonymize(context, fileName))
                json.put("type", fileInfo.fileType)
                json.put("size", fileInfo.fileSize)
            }
            return json
        } catch (e: Exception) {
            Logger.error("Cannot create File sumo object")
            return JSONObject()
        }
    }

    /** Builds the log-info `network` block from the route captured in [logInfo]. */
    fun networkJsonFor(logInfo: LogInfo): JSONObject {
        return networkJson(logInfo.routeType, logInfo.networkType)
    }

    /** Builds the `phone` block — hardware details, device name, memory and battery. */
    fun phoneJson(context: Context, deviceInfo: DeviceInfoObject): JSONObject {
        val json = JSONObject()
        try {
            json.put("os", deviceInfo.os)
            json.put("model", deviceInfo.model)
            json.put("manufacturer", deviceInfo.manufacturer)
            json.put("name", deviceName(context))
            // If the device id is null, `!!` throws NullPointerException. The catch below then
            // turns the whole phone block into an empty object, not just this field.
            json.put("id", LogHelper.anonymize(context, deviceInfo.id!!))
            json.put("systemVersion", deviceInfo.systemVersion)
            json.put("memory", deviceInfo.memoryInfo)
            json.put("battery", deviceInfo.batteryInfo)
            return json
        } catch (e: Exception) {
            Logger.error("Cannot create Phone sumo object")
            return JSONObject()
        }
    }

    /** Builds the `uploadManager` block with current rate, chunk, battery, and power state. */
    fun uploadManagerJson(autoUpload: Boolean, context: Context): JSONObject {
        val json = JSONObject()
        try {
            // Either manager provides the task registry, so the current rate and chunk size
            // reflect the chosen flow.
            val uploadManager = if (autoUpload) AutoBackupUploadManager.getInstance(context) else ManualUploadManager.getInstance(context)
            val parameters = uploadManager.taskRegistry.currentNetworkRate()
            val batteryStatus = UploadUtil.getBatteryStatus(context)
            json.put("aNetworkRate", parameters.networkRate)
            json.put("aChunkSize", parameters.chunkSize)
            // The comparison is strict, so a level equal to the critical threshold is reported as
            // low power.
            json.put("isNotLowPowerMode", batteryStatus.second > BatteryLevel.CRITICAL.level)
            json.put("batteryLevel", batteryStatus.second.toDouble() / 100)
            json.put("isPowerPlugged", batteryStatus.first)
            return json
        } catch (e: Exception) {
            Logger.error("Cannot create Upload Manager sumo object")
            return JSONObject()
        }
    }

    /**
     * Logs an operation message from [params] with selected backup, upload, and
     * network metadata.
     *
     * @param context preference scope source
     * @param operation log operation name
     * @param details operation message
     * @param params upload metadata used for the log entry
     */
    fun logWithParams(context: Context, operation: String, details: String, params: UploadParams) {
        if (!AccountHelper.getSumologEnabled(context)) return

        // `!!` throws if the stored user id is null. If the anonymized id is empty, the entry is
        // dropped.
        val userId = LogHelper.anonymize(context, AccountHelper.getUserId(context)!!)
        if (userId.isEmpty()) return

        val settings = UploadRouteManager.getInstance(context).settingsFor(params.isAutoUpload)
        // A file size of 0 means no file block is sent, so a zero-byte file is logged the same as
        // a log entry with no file.
        val fileInfo = if (params.fileSize != 0L) FileInfo(params.retryCount, params.targetFolderId, params.fileUri, params.fileSize, params.fileMimeType) else null
        val logInfo = LogInfo(userId,
            params.isAutoUpload,
            operation,
            details,
            !TextUtils.isEmpty(TokenStore.getRefreshToken(context)),
            settings.routeType,
            AccountHelper.getEnableCellular(context),
            AccountHelper.getEnableBackup(context),
            networkType(context),
            fileInfo,
            params.corId,
            params.sessionId,
            params.sessionCount,
            params.deviceType,
            deviceInfo(context),
            params.responseCode,
            AccountHelper.getEnableBackupProgress(context))
        applyQueueCounts(context, logInfo)
        LogHelper.submit(logInfo, context)
    }

    /**
     * Logs an operation message with explicit request and session identifiers.
     *
     * @param context preference scope, lifecycle, and log owner context
     * @param operation log operation name
     * @param details operation message
     * @param corId request identifier for the log entry
     * @param sessionId upload session identifier for the log entry
     * @param sessionCount upload session file count for the log entry
     * @param autoUpload true for auto backup, false for manual upload
     * @param deviceType selected device type for the log entry
     */
    fun logWithIds(
        context: Context,
        operation: String,
        details: String,
        corId: String,
        sessionId: String,
        sessionCount: Int,
        autoUpload: Boolean,
        deviceType: DeviceType
    ) {
        // An empty FileInfo is passed, so fileInfoJson writes an empty file block unless
        // FileInfo() supplies a file name.
        enqueueLog(context, operation, details, FileInfo(), corId, sessionId, sessionCount, autoUpload, deviceType)
    }
}
