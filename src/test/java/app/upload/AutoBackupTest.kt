/*
 * Runs the whole auto-backup path on a Phone. A scan finds files added to its MediaStoreForTests,
 * uploads them to the server's camera backup folder and records them in UploadCache. Each test
 * registers a device and turns backup on through BackupModule, then polls with waitFor until
 * backedUp() shows the expected names. settle lets remaining work run before counts are compared.
 * Scans start when backup is enabled, when restartAutoBackup is called or when a power-connected
 * broadcast arrives. Seeded Random bytes keep each file's content and hash the same on every run.
 */
package app.upload

import android.content.Intent
import app.thumbnail.CameraBackupScanner
import app.thumbnail.FileHashHelper
import app.thumbnail.UploadUtil
import app.upload.cache.UploadCache
import com.facebook.react.bridge.JavaOnlyArray
import com.selrovik.keystone.android.upload.broadcastreceiver.PowerConnectionReceiver
import com.facebook.react.bridge.PromiseImpl
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoBackupTest {
    /**
     * Lowercase hex, two digits per byte, which is the form compared against the server's custom
     * field and the cache's hash index.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Each resumable upload begins with one such POST, so this counts the files actually sent.
     */
    private fun Phone.uploads() = server.requests.count { it.startsWith("POST /sdk/v2/files/resumable") }

    @Test
    fun aScanBacksUpExactlyTheNewMedia() = Phone().use { phone ->
        val folder = phone.server.folder(CameraBackupScanner.getBackupName())
        val onDevice = Random(1).nextBytes(1000)
        // The server already holds IMG_1 with a matching content hash, so the scan should not send
        // it.
        phone.server.file("IMG_1.jpg", folder.id, onDevice, custom = sha256(onDevice))
        phone.media.add("DCIM/Camera", "IMG_1.jpg", onDevice)
        phone.media.add("DCIM/Camera", "IMG_2.jpg", Random(2).nextBytes(2000))
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        phone.waitFor { "IMG_2.jpg" in phone.backedUp() }

        phone.media.add("DCIM/Camera", "IMG_3.jpg", Random(3).nextBytes(3000))
        // IMG_3 arrived after the first scan; the restart makes a new scan find it.
        phone.backup.restartAutoBackup()
        phone.waitFor { "IMG_3.jpg" in phone.backedUp() }
        phone.settle()
        assertEquals(setOf("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg"), phone.backedUp().keys)
        // Two uploads, IMG_2 and IMG_3. IMG_1 appears in the folder only because the server
        // already had it.
        assertEquals(2, phone.uploads())
    }

    @Test
    fun connectingPowerRescansTheCameraRoll() = Phone().use { phone ->
        phone.media.add("DCIM/Camera", "IMG_1.jpg", Random(8).nextBytes(100))
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        phone.waitFor { "IMG_1.jpg" in phone.backedUp() }
        phone.settle()
        phone.media.add("DCIM/Camera", "IMG_2.jpg", Random(9).nextBytes(100))
        // The receiver is called directly with the broadcast, and the rescan it starts must pick
        // up IMG_2.
        PowerConnectionReceiver().onReceive(phone.context, Intent(Intent.ACTION_POWER_CONNECTED))
        phone.waitFor { "IMG_2.jpg" in phone.backedUp() }
    }

    @Test
    fun aScanRefusedWith403DoesNotBlockTheNextOne() = Phone().use { phone ->
        phone.media.add("DCIM/Camera", "IMG_1.jpg", Random(10).nextBytes(100))
        phone.server.failWith = 403
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        // Lets the scan that the server refused with 403 end before the server answers normally
        // again.
        phone.settle()
        phone.server.failWith = 0
        PowerConnectionReceiver().onReceive(phone.context, Intent(Intent.ACTION_POWER_CONNECTED))
        phone.waitFor { "IMG_1.jpg" in phone.backedUp() }
    }

    @Test
    fun aBackedUpFileLandsWholeAndIsRecorded() = Phone().use { phone ->
        val bytes = Random(4).nextBytes(300_000)
        val id = phone.media.add("DCIM/Camera", "VID_1.mp4", bytes)
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        phone.waitFor { phone.backedUp()["VID_1.mp4"]?.size == bytes.size }
        assertArrayEquals(bytes, phone.backedUp()["VID_1.mp4"])
        // More than one PUT means the 300000 bytes were sent in several parts, and the assertion
        // above shows they were joined whole.
        assertTrue(phone.server.requests.count { it.startsWith("PUT") } > 1)
        val cache = UploadCache.getInstance(phone.context)
        // The pending item is removed once the upload is done. After that, the content hash maps
        // to the media id.
        phone.waitFor { cache.getUploadItem(id.toString()) == null }
        assertEquals(listOf(id.toString()), cache.getIdsByHash(sha256(bytes)))
    }

    @Test
    fun aFileIsHashedAndFoundByItsHash() = Phone().use { phone ->
        val id = phone.media.add("DCIM/Camera", "IMG_1.jpg", "abc".toByteArray())
        val uri = UploadUtil.getContentUri(id.toString(), false)
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertEquals(abc, FileHashHelper.hashFileUri(phone.context, uri))
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        phone.waitFor { "IMG_1.jpg" in phone.backedUp() }
        var found: Any? = null
        // Both the resolve and the reject callbacks store their first argument, so whichever way
        // the promise settles, that value is compared with the URI.
        phone.backup.lookupFileByHash(abc, PromiseImpl({ found = it[0] }, { found = it[0] }))
        assertEquals(uri, found)
    }

    @Test
    fun onlyTheChosenFoldersAreBackedUpAndNothingWhileBackupIsOff() = Phone().use { phone ->
        phone.media.add("DCIM/Camera", "IMG_1.jpg", Random(5).nextBytes(100))
        phone.media.add("Pictures/Trips", "IMG_2.jpg", Random(6).nextBytes(100))
        phone.media.add("Pictures/Other", "IMG_3.jpg", Random(7).nextBytes(100))
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(false)
        phone.backup.restartAutoBackup()
        phone.settle()
        assertEquals(emptySet<String>(), phone.backedUp().keys)

        // Adds Pictures/Trips to the folders. IMG_1 in DCIM/Camera is still expected, and IMG_3 in
        // Pictures/Other is not.
        phone.backup.setCameraFolders(JavaOnlyArray.of(MediaStoreForTests.volume().path + "/Pictures/Trips"))
        phone.backup.setBackupEnabled(true)
        phone.waitFor { phone.backedUp().size == 2 }
        phone.settle()
        assertEquals(setOf("IMG_1.jpg", "IMG_2.jpg"), phone.backedUp().keys)
    }
}
