/*
 * Records upload events into per-task logs held by UploadCache. When enough time or entries have
 * built up, it turns the pending logs into either an aggregated summary object or an array of
 * per-file log objects. reportEvent and reportEventArray run their work under one shared Mutex and
 * return null when nothing is due. Auto uploads and manual uploads are tracked apart, each with
 * its own timestamp for the summary path and for the log-array path, four in all. The flush*
 * methods build the same output from whatever is pending, with no time check.
 */
package app.analytics

import android.content.Context
import app.thumbnail.UploadUtil
import app.upload.cache.UploadCache
import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.analytics.UploadLog
import com.selrovik.keystone.android.upload.model.UploadParams
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.EnumMap
import java.util.HashMap
import java.util.LinkedList

object UploadSummaryBuilder {

    /**
     * Both report methods pass this to UploadUtil.runBlockingOperation, together with their whole
     * read, add, save and flush sequence.
     */
    private val lock = Mutex()

    /**
     * These are set when the object is first initialized, so the first flush window is measured
     * from first use. The Retry fields hold the auto-upload side, and the Log fields the log-array
     * path.
     */
    private var lastFlushTime: Long = System.currentTimeMillis()
    private var lastRetryFlushTime: Long = System.currentTimeMillis()
    private var lastLogFlushTime: Long = System.currentTimeMillis()
    private var lastRetryLogFlushTime: Long = System.currentTimeMillis()

    private fun buildCountsArray(eventTypeStringMap: Map<UploadEvent.EventType, String>): JSONArray {
        val countArray = JSONArray()
        for (key in eventTypeStringMap.keys) {
            val countString = eventTypeStringMap[key]
            // Each value is count:duration:size as written by accumulateEventTotals. Duration is
            // divided by 1000 and size by 1048576 with integer division, so 3:4500:3145728 under
            // key K becomes K:3:4:3.
            val eventCountValues = countString!!.split(":".toRegex()).toTypedArray()
            val duration = java.lang.Long.parseLong(eventCountValues[1]) / 1000
            val size = java.lang.Long.parseLong(eventCountValues[2]) / (1024 * 1024)
            val eventCount = eventCountValues[0]
            val countKeyValue = "$key:$eventCount:$duration:$size"
            countArray.put(countKeyValue)
        }
        return countArray
    }

    private fun buildSummaryObject(logs: MutableList<FileUploadLogMap>, lastFlush: Long): JSONObject {
        val eventTypeCount: MutableMap<UploadEvent.EventType, String> = EnumMap(UploadEvent.EventType::class.java)
        val eventTypeCountVideo: MutableMap<UploadEvent.EventType, String> = EnumMap(UploadEvent.EventType::class.java)
        var totalSize: Long = 0
        for (logMap in logs) {

            // Entries without a file log are skipped here, but the count below still includes them
            // because it uses logs.size.
            val uploadLog = logMap.fileUploadLog ?: continue
            // Videos and other files are totaled in separate maps, so they end up under separate
            // videos and images arrays.
            val eventTypeMap = if (uploadLog.isVideo)
                eventTypeCountVideo
            else
                eventTypeCount

            totalSize += uploadLog.size
            for (event in uploadLog.events) {
                var countString = eventTypeMap[event.type]
                countString = accumulateEventTotals(event, countString)
                eventTypeMap[event.type] = countString
            }
        }
        return try {
            val temp = JSONObject()
            // Whole seconds since the flush timestamp passed in, so 90500 ms ago gives 90. Size is
            // in whole MiB, so anything under 1048576 bytes reports 0.
            temp.put("duration", (System.currentTimeMillis() - lastFlush) / 1000)
            temp.put("count", logs.size)
            temp.put("size", totalSize / (1024 * 1024))
            // Either array is left out entirely when no event of that kind was seen.
            if (!eventTypeCount.isEmpty()) {
                val countArray = buildCountsArray(eventTypeCount)
                temp.put("images", countArray)
            }
            if (!eventTypeCountVideo.isEmpty()) {
                val countArray = buildCountsArray(eventTypeCountVideo)
                temp.put("videos", countArray)
            }
            temp
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        } finally {
            // Clears the list passed in even on failure. Callers hand over a toMutableList copy,
            // so the list they got from the cache is untouched.
            logs.clear()
        }
    }

    private fun buildLogArray(context: Context, logs: List<FileUploadLogMap>): JSONArray? {
        val logArray = JSONArray()

        // Logs are grouped by their set of error types, so two logs with the same errors share one
        // group whatever their order.
        val errorMap: MutableMap<Set<UploadEvent.EventType>, LinkedList<UploadLog>> = HashMap()

        for (fileLog in logs) {

            val log = fileLog.fileUploadLog ?: continue

            val key = log.getErrorTypes()
            if (errorMap.containsKey(key)) {
                errorMap[key]?.add(log)
            } else {
                val logList = LinkedList<UploadLog>()
                    .also {
                        it.add(log)
                    }
                errorMap[key] = logList
            }
        }

        for (errorType in errorMap.values) {
            // All but the last log of a group are written with false. Every group is created
            // holding one log, so size - 1 is never negative.
            for (i in 0 until errorType.size - 1) {
                logArray.put(errorType[i].toJson(context, false))
            }
            val log = errorType[errorType.size - 1]
            // The last log carries the group size: three logs with the same errors give two plain
            // entries and one with similarErrors = 3, written with true. Group order follows
            // HashMap iteration and is not fixed.
            log.similarErrors = errorType.size
            logArray.put(log.toJson(context, true))
        }

        return logArray
    }

    private fun summarizeEvent(context: Context,
                               uploadParams: UploadParams,
                               event: UploadEvent) : JSONObject? {
        val cache = UploadCache.getInstance(context)
        // When no log is cached for the task id, a fresh UploadLog is started from the params,
        // whereas summarizeEventArray returns null in that case.
        val uploadLog: UploadLog? =
            cache.getAnalyticsLog(uploadParams.taskId)
                ?: UploadLog(uploadParams)
        uploadLog!!.addEvent(event)
        cache.saveUploadLog(event.isFinished, false, uploadLog)

        // Auto uploads use the retry timestamp, and manual uploads use the plain one.
        val flushTimestamp = if (uploadParams.isAutoUpload) lastRetryFlushTime else lastFlushTime
        val logs = cache.getLogsWithFlags(uploadParams.isAutoUpload)
        if (logs.shouldFlush(flushTimestamp)) {
            if (uploadParams.isAutoUpload) {
                // The timestamp is reset before building, while the old value in flushTimestamp is
                // still passed on, so duration covers the whole window.
                lastRetryFlushTime = System.currentTimeMillis()
            } else {
                lastFlushTime = System.currentTimeMillis()
            }

            cache.saveFileUploadLogs(logs)
            return buildSummaryObject(logs.toMutableList(), flushTimestamp)
        }
        return null
    }

    private fun summarizeEventArray(context: Context,
                                    uploadParams: UploadParams,
                                    event: UploadEvent): JSONArray? {

        val cache = UploadCache.getInstance(context)
        val uploadLog: UploadLog =
            cache.getAnalyticsLog(uploadParams.taskId)
                ?: return null
        uploadLog.addEvent(event)
        cache.saveUploadLog(false, true, uploadLog)

        // This local shadows the lastFlushTime property and holds one of the log-array timestamps.
        val lastFlushTime: Long = if (uploadParams.isAutoUpload) lastRetryLogFlushTime else lastLogFlushTime
        val logs: List<FileUploadLogMap> = cache.getLogsWithFlag(uploadParams.isAutoUpload)
        if (logs.shouldFlush(lastFlushTime)) {
            if (uploadParams.isAutoUpload) {
                lastRetryLogFlushTime = System.currentTimeMillis()
            } else {
                lastLogFlushTime = System.currentTimeMillis()
            }
            cache.saveFileUploadLogs(logs)
            return buildLogArray(context, logs)
        }
        return null
    }

    /**
     * Calculates the summary data for the upload file.
     * @param context a valid context
     * @param uploadParams a valid upload parameters
     * @param event to be added.
     * @return the summarized data for the group (could return null).
     */
    fun reportEvent(context: Context, uploadParams: UploadParams, event: UploadEvent): JSONObject? {
        // The block's result is cast back, so a null from summarizeEvent comes through as null.
        return UploadUtil.runBlockingOperation(lock) {
            summarizeEvent(context, uploadParams, event)
        } as JSONObject?
    }

    fun flushRetrySummary(context: Context): JSONObject? {
        val cache = UploadCache.getInstance(context)
        val logs = cache.getLogsWithFlags(true)
        if (logs.isEmpty()) {
            return null
        }
        cache.saveFileUploadLogs(logs)
        // There is no time check here: any pending auto-upload logs are summarized, with duration
        // measured from lastRetryFlushTime.
        return buildSummaryObject(logs.toMutableList(), lastRetryFlushTime)
    }

    fun flushSummary(context: Context): JSONObject? {
        val cache = UploadCache.getInstance(context)
        val logs = cache.getLogsWithFlags(false)
        if (logs.isEmpty()) {
            return null
        }

        cache.saveFileUploadLogs(logs)
        return buildSummaryObject(logs.toMutableList(), lastFlushTime)
    }

    fun flushRetryLogArray(context: Context): JSONArray? {
        val cache = UploadCache.getInstance(context)
        val logs = cache.getLogsWithFlag(true)
        if (logs.isEmpty()) return null
        cache.saveFileUploadLogs(logs)
        return buildLogArray(context, logs)
    }

    fun flushLogArray(context: Context): JSONArray? {
        val cache = UploadCache.getInstance(context)
        val logs = cache.getLogsWithFlag(false)
        if (logs.isEmpty()) return null
        cache.saveFileUploadLogs(logs)
        return buildLogArray(context, logs)
    }

    /**
     * Calculates the summary data for the upload file.
     * @param context a valid context
     * @param uploadParams a valid upload parameters
     * @param event to be added.
     * @return the log array for the pending files (could return null).
     */
    fun reportEventArray(context: Context,
                         uploadParams: UploadParams,
                         event: UploadEvent): JSONArray? {
        return UploadUtil.runBlockingOperation(lock) {
            summarizeEventArray(context, uploadParams, event)
        } as JSONArray?
    }

    private fun accumulateEventTotals(event: UploadEvent, countString: String?): String {

        var eventCount = 0
        var duration: Long = 0
        var size: Long = 0
        // A null countString means this is the first event of its type, so totals start at zero
        // and the result is 1:duration:size.
        if (countString != null) {

            val values = countString.split(":".toRegex()).toTypedArray()
            eventCount = values[0].toInt()
            duration = values[1].toLong()
            size = values[2].toLong()
        }
        // For example, 2:3000:500 plus an event with duration 1000 and size 200 gives 3:4000:700.
        return "${++eventCount}:${duration + event.duration}:${size + event.size}"
    }

    private fun Collection<FileUploadLogMap>.shouldFlush(previousFlush: Long): Boolean {
        val timeDiff = System.currentTimeMillis() - previousFlush
        // && binds tighter than ||, so this is true after more than an hour, or after more than a
        // minute once 10 or more logs are pending. So 12 logs at 90 s flush, but 5 logs at 30 min
        // do not.
        return (timeDiff > 3600000 //1 hour
                || size >= 10 && timeDiff > 60000)
    }
}
