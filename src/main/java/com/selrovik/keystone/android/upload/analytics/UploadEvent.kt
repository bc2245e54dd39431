/*
 * Records one step of an upload as a typed event with its time, the duration since a given start,
 * a status code, a message, a byte count and a corId. Events of the same type can be folded
 * together by merge, which keeps the latest details, sums size and duration, and counts the
 * merges. toJson writes only the fields that differ from their defaults.
 */
package com.selrovik.keystone.android.upload.analytics

import android.content.Context
import android.text.TextUtils
import org.json.JSONObject
import analytics.UploadAnalytics

class UploadEvent(startTime: Long, type: EventType, statusCode: Int, message: String?, size: Int, corId: String?) {
    var time: Long
        private set
    var duration: Long
        private set
    var type: EventType
        private set
    private var statusCode: Int
    private var message: String?
    var size: Long
        private set
    private var corId: String?
    private var similarEventsCount = 0
    constructor(startTime: Long, type: EventType, message: String?) : this(startTime, type, 0, message, 0, "") {}
    constructor(type: EventType, message: String?) : this(0, type, 0, message, 0, "") {}
    constructor(type: EventType) : this(0, type, 0, "", 0, "") {}

    /**
     * For example, CREATE_ERROR with statusCode 409 gives "CREATE_ERROR:409", while statusCode 0
     * gives just "CREATE_ERROR".
     */
    val key: String
        get() = if (statusCode == 0) type.name else "${type.name}:$statusCode"

    enum class EventType {
        ADDED,
        HASHED,
        PREPARED,
        PREPARED_ERROR,
        SYNCRONIZED,
        CREATED,
        CREATE_ERROR,
        RESUMED,
        RESUME_ERROR,
        COMMITTED,
        COMMITT_ERROR,
        PROCESSED,
        SEARCHED,
        SEARCH_ERROR,
        SEARCH_ERROR_SAME_NAME,
        SEARCH_ERROR_ALREADY_EXISTS,
        ERROR
    }

    /**
     * Only these three types count as finished; no error type does.
     */
    val isFinished: Boolean
        get() = type == EventType.COMMITTED || type == EventType.SYNCRONIZED || type == EventType.PROCESSED

    fun merge(event: UploadEvent) {
        // Merging different types would mix unrelated steps, so it throws instead.
        if (type != event.type) throw IllegalArgumentException("Event type must match")
        time = event.time
        corId = event.corId
        message = event.message
        statusCode = event.statusCode
        // Size and duration accumulate while time, corId, message and statusCode take the newer
        // event's values; for example, 300 bytes merged with 100 gives 400.
        size += event.size
        duration += event.duration
        ++similarEventsCount
    }

    fun toJson(context: Context?): JSONObject {
        val ret = JSONObject().put("duration", duration).put("time", UploadAnalytics.formatTime(time)).put("key", key)
        if (size != 0L) ret.put("size", size)
        if (!TextUtils.isEmpty(corId)) ret.put("corId", corId)
        // context is dereferenced only when message is non-empty, so a null context works for
        // events without a message.
        if (!TextUtils.isEmpty(message)) ret.put("message", UploadAnalytics.formatText(context!!, message!!))
        if (statusCode != 0) ret.put("statusCode", statusCode)
        if (similarEventsCount > 0) ret.put("similarEventsCount", similarEventsCount)
        return ret
    }

    init {
        // A zero start marks an instant event: time is now and duration is 0. Otherwise, for a
        // start of 1000 ms and now at 1500 ms, time is 1000 and duration is 500.
        if (startTime == 0L) {
            time = System.currentTimeMillis()
            duration = 0
        } else {
            time = startTime
            duration = System.currentTimeMillis() - startTime
        }
        this.type = type
        this.statusCode = statusCode
        this.message = message
        this.size = size.toLong()
        this.corId = corId
    }
}
