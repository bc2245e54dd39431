/*
 * Drives backup through the JavaScript bridge instead of BackupModule, and checks what the module
 * reports back to JavaScript. This covers the BackupProgress events sent during one run and the
 * values that getBackupProgress, getAnalyticsInfo and getAutoBackupFolders resolve with
 * afterwards. Folder choice, device id and the toggle are all sent as WDTransferManager calls.
 * Storage figures come from a StatFs registered through Robolectric's shadow.
 */
package app.upload

import com.facebook.react.bridge.ReadableMap
import com.solreno.wdt.JavaScript
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class BackupStatusTest {
    @Test
    fun aBackupRunTellsJavaScriptItsProgressAndStatus() = Phone().use { phone ->
        val js = JavaScript(phone.context)
        /** Calls WDTransferManager's [method]; gives what its promise settled with once it has. */
        fun result(method: String) = js.call("WDTransferManager", method).also { phone.waitFor { it.settled } }.result()
        phone.media.add("DCIM/Camera", "IMG_1.jpg", Random(1).nextBytes(1000))
        phone.media.add("Pictures/Trips", "IMG_2.jpg", Random(2).nextBytes(2000))
        js.call("WDTransferManager", "setAutoBackupFolders", listOf(MediaStoreForTests.volume().path + "/Pictures/Trips"))
        js.call("WDTransferManager", "setAutoBackupDeviceId", "device-1", "")
        js.call("WDTransferManager", "toggleCameraRollBackup", true)
        // Two files: IMG_1 from the camera folder and IMG_2 from the chosen Pictures/Trips.
        phone.waitFor { phone.backedUp().size == 2 }
        phone.settle()

        val progress = js.events.filter { it.first == "BackupProgress" }.map { it.second as ReadableMap }
        // Only this run's events, whose total is the two files, are checked.
        val run = progress.filter { it.getInt("ImagesTotal") == 2 }
        // The scan's count and one event a finished file, at most one a second, the last always.
        val left = run.map { it.getInt("ImagesLeft") }
        // For two files this accepts 2,1,0 or 2,0 or just 0, but never a count that rises.
        assertTrue(left.toString(), run.size in 1..3 && left == left.sortedDescending() && left.last() == 0)
        // isCompleted must be true on exactly those events whose ImagesLeft is 0.
        assertEquals(left.map { it == 0 }, run.map { it.getBoolean("isCompleted") })
        assertEquals("ABThumbnailKey", run.last().getString("ThumbnailFileId"))

        val status = result("getBackupProgress") as ReadableMap
        assertEquals(2, status.getInt("ImagesTotal"))
        assertTrue(status.getBoolean("isCompleted") && !status.getBoolean("isScanning"))
        // 4 GiB in 4 KiB blocks, 1 GiB of them free.
        ShadowStatFs.registerStats(phone.context.getExternalFilesDirs(null)[0], 1 shl 20, 1 shl 18, 1 shl 18)
        val storage = result("getAnalyticsInfo") as ReadableMap
        assertEquals(listOf("2", "0"), listOf(storage.getString("totalNumberOfPhotos"), storage.getString("totalNumberOfVideos")))
        // Used space is total minus free, 4 − 1 = 3, and both figures are given in GiB with three
        // decimals.
        assertEquals(listOf("4.000", "3.000"), listOf(storage.getString("diskTotalSpace"), storage.getString("diskUsedSpace")))
        val folders = result("getAutoBackupFolders")
        // The title shows the folder's path relative to the volume root.
        assertTrue(folders.toString(), folders.toString().contains("title=Pictures/Trips"))
    }
}
