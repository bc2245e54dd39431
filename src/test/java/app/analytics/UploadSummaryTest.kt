package app.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.upload.Phone
import com.selrovik.keystone.android.upload.model.AppData
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import upload.UploadManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadSummaryTest {
    @Test
    fun aRunWithAFailureSendsItsSummaryToTheCollector() = Phone().use { phone ->
        val app = shadowOf(phone.context.packageManager).getInternalMutablePackageInfo(phone.context.packageName).applicationInfo!!
        app.metaData = (app.metaData ?: Bundle()).apply { putString("SUMO_LOGIC_URL", phone.server.sumoUrl) }
        LogHelper.init(phone.context)
        UploadManager.init(phone.context, AppData(Activity::class.java, "Solreno", 0, ""), UploadAnalyticsBridge())
        phone.backup.setRunInBackground(true)
        phone.server.failChunks = 1
        phone.media.add("DCIM/Camera", "IMG_1.jpg", Random(1).nextBytes(1000))
        phone.media.add("DCIM/Camera", "IMG_2.jpg", Random(2).nextBytes(2000))
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        phone.waitFor(60) { phone.server.sumoRecords.any { it.contains("TRANSFER_STATISTIC") } }
        val records = phone.server.sumoRecords.map { JSONObject(it) }
        val summary = records.single { it.getString("msgid") == "ANDROID_A: TRANSFER_STATISTIC" }.getJSONObject("message")
        assertEquals(2, summary.getInt("count"))
        val events = summary.getJSONArray("images").let { list -> (0 until list.length()).map { list.getString(it) } }
        assertTrue(events.containsAll(listOf("ADDED:2:0:0", "COMMITTED:2:0:0", "COMMITT_ERROR:1:0:0", "ERROR:1:0:0")))
        assertTrue(records.none { it.getString("timestamp").startsWith("1970") })
    }
}
