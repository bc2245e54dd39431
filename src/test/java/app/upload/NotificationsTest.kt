/*
 * Checks the notifications the backup shows, using texts saved beforehand through
 * saveNotificationStrings. The first test starts UploadService itself from the intent the app
 * asked to start and reads its foreground notification. It then has the server answer 403 and
 * waits for the notification with id 2. The second test registers the root deleted-folder and
 * expects the root-not-found texts under that same id. Each tapped intent is checked for the extra
 * flag that names the cause.
 */
package app.upload

import android.app.Notification
import android.app.NotificationManager
import com.facebook.react.bridge.JavaOnlyMap
import com.selrovik.keystone.android.upload.service.UploadService
import com.solreno.wdt.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Returns title and text in that order; a missing extra gives null.
     */
    private fun Notification.texts() = listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT))

    @Test
    fun theUploadAndTheStoppedBackupShowTheirNotifications() = Phone().use { phone ->
        phone.backup.saveNotificationStrings(JavaOnlyMap.of(
            "notificationTitle", "Backing up", "stoppedNotificationTitle", "Backup stopped", "stoppedNotificationBody", "Sign in again",
            "rootNotFoundNotificationTitle", "Folder gone", "rootNotFoundNotificationBody", "Choose another"
        ))
        phone.media.add("DCIM/Camera", "IMG_1.jpg", ByteArray(100))
        phone.backup.registerDevice("device-1", "")
        phone.backup.setBackupEnabled(true)
        phone.waitFor { shadowOf(phone.context).peekNextStartedService() != null }
        val start = shadowOf(phone.context).nextStartedService
        // The service is built from the recorded intent and started with flags 0 and start id 1.
        val service = Robolectric.buildService(UploadService::class.java, start).create().startCommand(0, 1).get()
        val foreground = shadowOf(service).lastForegroundNotification
        // The foreground notification shows the saved title and no text.
        assertEquals(listOf("Backing up", null), foreground.texts())

        // With the server answering 403, the restarted backup stops and posts its notification
        // under id 2.
        phone.server.failWith = 403
        phone.backup.restartAutoBackup()
        val notifications = shadowOf(phone.context.getSystemService(NotificationManager::class.java))
        phone.waitFor { notifications.getNotification(2) != null }
        val stopped = notifications.getNotification(2)
        assertEquals(listOf("Backup stopped", "Sign in again"), stopped.texts())
        // savedIntent is the Intent held by the PendingIntent, which is what a tap would start.
        val tap = shadowOf(stopped.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("isAutobackupStopped", false))
    }

    @Test
    fun aMissingBackupRootShowsItsNotification() = Phone().use { phone ->
        phone.backup.saveNotificationStrings(JavaOnlyMap.of("rootNotFoundNotificationTitle", "Folder gone", "rootNotFoundNotificationBody", "Choose another"))
        phone.media.add("DCIM/Camera", "IMG_1.jpg", ByteArray(100))
        phone.backup.registerDevice("device-1", "deleted-folder")
        phone.backup.setBackupEnabled(true)
        val notifications = shadowOf(phone.context.getSystemService(NotificationManager::class.java))
        phone.waitFor { notifications.getNotification(2) != null }
        val rootNotFound = notifications.getNotification(2)
        assertEquals(listOf("Folder gone", "Choose another"), rootNotFound.texts())
        assertTrue(shadowOf(rootNotFound.contentIntent).savedIntent.getBooleanExtra("isRootNotFound", false))
    }
}
