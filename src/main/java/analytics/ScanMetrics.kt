/*
 * Collects one scan's timings as text. startScan clears the buffer and notes the start time, and
 * each record call appends a "label: count in ms; " segment. endScan then appends the total time
 * and sends the whole line through UploadAnalytics.logSumoMessage. Without an earlier startScan,
 * the total is measured from 0.
 */
package analytics

import android.content.Context
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.model.ExistingFiles

/**
 * Timings and counts of one camera roll scan, logged to Sumo when the scan ends.
 */
object ScanMetrics {
    private val parts = StringBuilder()
    private var started = 0L

    fun startScan() {
        parts.setLength(0)
        started = System.currentTimeMillis()
    }

    fun recordRemoteQuery(files: ExistingFiles, millis: Long, deviceId: String, folderId: String) {
        parts.append("remote files: ${files.nameMap.size} in $millis ms (device $deviceId, folder $folderId); ")
    }

    fun recordFolderScan(folders: Int, millis: Long) {
        parts.append("folders: $folders in $millis ms; ")
    }

    fun recordFileCollection(files: Int, millis: Long) {
        parts.append("local files: $files in $millis ms; ")
    }

    fun recordNewItems(items: Int, millis: Long) {
        parts.append("new items: $items in $millis ms; ")
    }

    fun endScan(context: Context) {
        // A scan started at 1000 and ended at 4500 gives "scan: 3500 ms". The buffer is kept until
        // the next startScan.
        parts.append("scan: ${System.currentTimeMillis() - started} ms")
        UploadAnalytics.logSumoMessage(context, SumoLogicMessage.AUTOBACKUP_PREPARING_COMPLETED, parts.toString())
    }
}
