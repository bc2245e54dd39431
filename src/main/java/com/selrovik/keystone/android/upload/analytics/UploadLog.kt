/*
 * Collects the UploadEvent sequence for one upload task and exposes the task's identity through
 * its UploadParams. addEvent appends events in arrival order, except that each later RESUMED event
 * is merged into the first one. toJson combines parameter fields with figures derived from the
 * events, namely total transferred megabytes and the seconds between the first and last event. The
 * events themselves are appended optionally.
 */
package com.selrovik.keystone.android.upload.analytics

import android.content.Context
import com.selrovik.keystone.android.upload.model.UploadParams
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import analytics.UploadAnalytics

class UploadLog(private val uploadParams: UploadParams) {
    val events = LinkedList<UploadEvent>()
    var similarErrors = 0
    private fun eventsToJson(context: Context?): JSONArray {
        val ret = JSONArray()
        for (event in events) {
            ret.put(event.toJson(context))
        }
        return ret
    }

    // return seconds
    private val elapsedSeconds: Float
        get() = (events.last!!.time - events.first!!.time).toFloat() / 1000
    private val transferredSize: String
        get() {
            var size: Long = 0
            for (e in events) {
                size += e.size
            }
            // Sums every event's size and divides by 1024², so 3145728 bytes gives "3.00";
            // Locale.US keeps the decimal point a dot.
            return String.format(Locale.US, "%.2f", size / (1024f * 1024f)) // Mb
        }

    fun addEvent(uploadEvent: UploadEvent) {
        if (uploadEvent.type == UploadEvent.EventType.RESUMED) {
            val resumedEvents = ArrayList<UploadEvent>()
            for (e in events) {
                if (e.type == UploadEvent.EventType.RESUMED) resumedEvents.add(e)
            }
            // The new event is merged into the earliest RESUMED event and is not appended, so the
            // list never holds two RESUMED entries.
            if (resumedEvents.isNotEmpty()) {
                resumedEvents[0].merge(uploadEvent)
                return
            }
        }
        events.add(uploadEvent)
    }

    fun getErrorTypes(): Set<UploadEvent.EventType> {
        val ret: MutableSet<UploadEvent.EventType> = HashSet()
        for (e in events) {
            // Errors are matched by name, so every type containing ERROR, including plain ERROR,
            // counts; the set drops repeats.
            if (e.type.name.contains("ERROR")) {
                ret.add(e.type)
            }
        }
        return ret
    }

    val size: Long
        get() = uploadParams.fileSize

    fun getId() = uploadParams.taskId

    fun isAutoUpload() = uploadParams.isAutoUpload

    val isVideo: Boolean
        get() {
            val type = uploadParams.fileMimeType
            return type != null && type.startsWith("video")
        }

    fun toJson(context: Context, includeEvents: Boolean): JSONObject {
        return try {
            val ret = JSONObject()
            ret.put("cTime", UploadAnalytics.formatTime(uploadParams.fileCreationDate))
            ret.put("type", uploadParams.fileMimeType)
            ret.put("remoteFileId", uploadParams.fileUploadId)
            ret.put("transferredSize", transferredSize)
            ret.put("folder", uploadParams.targetFolderId)
            ret.put("size", uploadParams.fileSize)
            ret.put("name", UploadAnalytics.formatText(context, uploadParams.name))
            // The upload mode is written as a label, one for auto upload and one for manual
            // upload.
            ret.put("uploadType", if (uploadParams.isAutoUpload)"ANDROID_A: " else "ANDROID_M: ")
            ret.put("id", uploadParams.taskId)
            ret.put("mTime", UploadAnalytics.formatTime(uploadParams.fileModifiedDate))
            ret.put("hash", uploadParams.hash)
            ret.put("sessionId", uploadParams.sessionId)
            if (uploadParams.retryCount > 0) {
                ret.put("retries", uploadParams.retryCount)
            }
            // elapsedSeconds needs at least one event, since first and last throw on an empty
            // list; events at 1000 ms and 3500 ms give "2.50".
            ret.put("uploadTime", String.format(Locale.US, "%.2f", elapsedSeconds))
            if (includeEvents) {
                ret.put("events", eventsToJson(context))
            }
            if (similarErrors > 0) {
                ret.put("similarErrors", similarErrors)
            }
            ret
        } catch (e: JSONException) {
            // A JSONException yields an empty object, not a partly filled one.
            e.printStackTrace()
            JSONObject()
        }
    }
}
