/*
 * Tests the upload analytics. It checks the retry summary built from saved upload logs, the
 * grouping of repeated errors, and an end-to-end backup run whose summary reaches the log
 * collector. The first test writes logs straight into UploadCache and reads them back through
 * UploadSummaryBuilder. The second drives a simulated phone with two media files and a server that
 * fails a chunk, then waits for the collector's records.
 */
package app.analytics

import android.os.Bundle
import app.upload.Phone
import app.upload.cache.UploadCache
import app.upload.resetSingletons
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.analytics.UploadEvent.EventType.ADDED
import com.selrovik.keystone.android.upload.analytics.UploadEvent.EventType.COMMITTED
import com.selrovik.keystone.android.upload.analytics.UploadEvent.EventType.COMMITT_ERROR
import com.selrovik.keystone.android.upload.analytics.UploadEvent.EventType.CREATE_ERROR
import com.selrovik.keystone.android.upload.analytics.UploadEvent.EventType.SEARCH_ERROR
import com.selrovik.keystone.android.upload.analytics.UploadLog
import com.selrovik.keystone.android.upload.model.UploadParams
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadSummaryTest {
    /**
     * Builds an auto-upload log for one task, with its size given in MiB (1 becomes 1048576 bytes)
     * and its events added in the order passed.
     */
    private fun log(task: String, mime: String, mib: Long, vararg types: UploadEvent.EventType) =
        UploadLog(UploadParams().setTaskId(task).setAutoUpload(true).setFileMimeType(mime).setFileSize(mib * 1024 * 1024))
            .apply { types.forEach { addEvent(UploadEvent(it)) } }

    @Test
    fun theSummaryCountsEventsAndSizesByKindAndGroupsErrorsAlike() {
        val context = RuntimeEnvironment.getApplication()
        // The reset runs first so that the cache singleton holds no logs left by other tests.
        resetSingletons()
        val cache = UploadCache.getInstance(context)
        cache.saveUploadLog(true, false, log("1", "image/jpeg", 1, ADDED, COMMITTED))
        cache.saveUploadLog(true, false, log("2", "image/jpeg", 2, ADDED, COMMITT_ERROR, COMMITTED))
        cache.saveUploadLog(true, false, log("3", "video/mp4", 3, ADDED, COMMITTED))
        val summary = UploadSummaryBuilder.flushRetrySummary(context)!!
        // Logs of 1, 2 and 3 MiB give a count of 3 and a size of 6, so sizes are summed in MiB.
        assertEquals(listOf(3, 6), listOf(summary.getInt("count"), summary.getInt("size")))
        // Events are tallied per type across both JPEG logs: ADDED twice, COMMITTED twice and
        // COMMITT_ERROR once. The first number is the count, and the other two fields stay 0 here.
        assertEquals("[\"ADDED:2:0:0\",\"COMMITTED:2:0:0\",\"COMMITT_ERROR:1:0:0\"]", summary.getJSONArray("images").toString())
        assertEquals("[\"ADDED:1:0:0\",\"COMMITTED:1:0:0\"]", summary.getJSONArray("videos").toString())

        listOf(log("4", "image/jpeg", 1, CREATE_ERROR), log("5", "image/jpeg", 1, CREATE_ERROR), log("6", "image/jpeg", 1, CREATE_ERROR),
            log("7", "image/jpeg", 1, SEARCH_ERROR)).forEach { cache.saveUploadLog(false, true, it) }
        val errors = UploadSummaryBuilder.flushRetryLogArray(context)!!
        val similar = (0 until errors.length()).map { errors.getJSONObject(it).optInt("similarErrors") }
        // The counts are compared after sorting, so the assertion does not depend on the order in
        // which the array lists the logs.
        assertEquals(listOf(0, 0, 1, 3), similar.sorted())
    }

    @Test
    fun aRunWithAFailureSendsItsSummaryToTheCollector() = Phone().use { phone ->
        val app = shadowOf(phone.context.packageManager).getInternalMutablePackageInfo(phone.context.packageName).applicationInfo!!
        // The collector URL is read from the application's manifest metadata, so it is set there
        // before LogHelper.init is called.
        app.metaData = (app.metaData ?: Bundle()).apply { putString("SUMO_LOGIC_URL", phone.server.sumoUrl) }
        LogHelper.init(phone.context)
        phone.backup.setSumoLogEnabled(true)
        // One chunk fails, so the run has a failure, and the expected image events include one
        // COMMITT_ERROR and one ERROR.
        phone.server.failChunks = 1
        // Seeded random contents keep the two files distinct and identical on every run.
        phone.media.add("DCIM/Camera", "IMG_1.jpg", Random(1).nextBytes(1000))
        phone.media.add("DCIM/Camera", "IMG_2.jpg", Random(2).nextBytes(2000))
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        // Polls until a transfer statistic record arrives, with 60 passed to waitFor as the limit.
        phone.waitFor(60) { phone.server.sumoRecords.any { it.contains("TRANSFER_STATISTIC") } }
        val records = phone.server.sumoRecords.map { JSONObject(it) }
        val summary = records.single { it.getString("msgid") == "ANDROID_A: TRANSFER_STATISTIC" }.getJSONObject("message")
        assertEquals(2, summary.getInt("count"))
        val events = summary.getJSONArray("images").let { list -> (0 until list.length()).map { list.getString(it) } }
        assertTrue(events.containsAll(listOf("ADDED:2:0:0", "COMMITTED:2:0:0", "COMMITT_ERROR:1:0:0", "ERROR:1:0:0")))
        // No record may carry a 1970 timestamp, the year that an epoch time of zero formats to.
        assertTrue(records.none { it.getString("timestamp").startsWith("1970") })
    }
}
