package app.upload

import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.defaults.JsInstanceHost
import com.selrovik.solreno.WDTransferManagerModule
import core.CoreModulesPackage
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupStatusTest {
    /** Calls [call] with a promise; gives what it settled with once it has. */
    private fun Phone.result(call: (PromiseImpl) -> Unit): Any? {
        var value: Any? = null
        var settled = false
        call(PromiseImpl({ value = it.getOrNull(0); settled = true }, { value = it.toList(); settled = true }))
        waitFor { settled }
        return value
    }

    @Test
    fun aBackupRunTellsJavaScriptItsProgressAndStatus() = Phone().use { phone ->
        val js = JsInstanceHost(phone.context, listOf(CoreModulesPackage())).startedContext()
        val module = js.module("WDTransferManager") as WDTransferManagerModule
        phone.media.add("DCIM/Camera", "IMG_1.jpg", Random(1).nextBytes(1000))
        phone.media.add("Pictures/Trips", "IMG_2.jpg", Random(2).nextBytes(2000))
        module.setAutoBackupFolders(com.facebook.react.bridge.JavaOnlyArray.of(MediaStoreForTests.volume().path + "/Pictures/Trips"))
        module.setAutoBackupDeviceId("device-1", "")
        module.toggleCameraRollBackup(true)
        phone.waitFor { phone.backedUp().size == 2 }
        phone.settle()

        val progress = js.jsCalls.filter { it.second == "emit" && it.third[0] == "BackupProgress" }.map { it.third[1] as ReadableMap }
        val run = progress.filter { it.getInt("ImagesTotal") == 2 }
        // The scan's count and one event a finished file, at most one a second, the last always.
        val left = run.map { it.getInt("ImagesLeft") }
        assertTrue(left.toString(), run.size in 1..3 && left == left.sortedDescending() && left.last() == 0)
        assertEquals(left.map { it == 0 }, run.map { it.getBoolean("isCompleted") })
        assertEquals("ABThumbnailKey", run.last().getString("ThumbnailFileId"))

        val status = phone.result { module.getBackupProgress(it) } as ReadableMap
        assertEquals(2, status.getInt("ImagesTotal"))
        assertTrue(status.getBoolean("isCompleted") && !status.getBoolean("isScanning"))
        val storage = phone.result { module.getAnalyticsInfo(it) } as ReadableMap
        assertEquals(listOf("2", "0"), listOf(storage.getString("totalNumberOfPhotos"), storage.getString("totalNumberOfVideos")))
        val folders = phone.result { module.getAutoBackupFolders(it) }
        assertTrue(folders.toString(), folders.toString().contains("title=Pictures/Trips"))
    }
}
