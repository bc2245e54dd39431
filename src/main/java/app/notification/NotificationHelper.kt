/*
 * Builds and posts the app's notifications on the "my_cloud" channel: a foreground notification
 * for a running service, and a one-off message notification that opens a chosen activity. Both
 * paths start from createBuilder, which sets the account-based title, the icon and the ongoing and
 * auto-cancel behavior, and then attach a PendingIntent to an activity. Only
 * startForegroundNotification creates the channel, so on devices with channels it should run
 * before showNotification. The foreground notification uses id 1, which cancelNotification
 * removes, while messages use id 2 and so never replace it.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat

import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.AppData

object NotificationHelper {

    /**
     * Shows a notification with the given message that, when clicked,
     * opens the given activity.
     */
    fun showNotification(context: Context, activity: Class<*>, @DrawableRes appIconDrawable: Int, message: String?, title: String?, extras: Bundle?) {
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 so the new
        // extras take effect, and FLAG_ONE_SHOT lets the tap fire only once.
        val cancelPendingIntentFlags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT

        val notificationIntent = Intent(context, activity)
        extras?.let { notificationIntent.putExtras(it) }
        // The activity is started from a plain context, which needs a new task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val intent = PendingIntent.getActivity(context, 0,
                                               notificationIntent, PendingIntent.FLAG_IMMUTABLE or cancelPendingIntentFlags)
        val notificationBuilder = createBuilder(context, appIconDrawable)
        notificationBuilder.setContentText(message)
        title?.let { notificationBuilder.setContentTitle(it) }
        notificationBuilder.setContentIntent(intent)
        val notification = notificationBuilder.build()
        // This assignment replaces every flag the builder set, including the ongoing flag from
        // createBuilder, so only auto-cancel remains.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with id 2 replaces the previous message notification.
        notificationManager.notify(2, notification)
    }

    /**
     * Cancels the foreground service notification.
     */
    fun cancelNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1)
    }

    fun startForegroundNotification(context: Service, appData: AppData) {
        val channel = NotificationChannel("my_cloud", appData.appName, NotificationManager.IMPORTANCE_LOW)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        // Clicking on the notification should startup the app
        val notificationIntent = Intent(context, appData.activity)
        // From Android 12 a pending intent must state its mutability explicitly.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(context, 0, notificationIntent, 0)
        }
        val notificationBuilder = createBuilder(context, appData.appIcon)
        notificationBuilder.setContentIntent(intent)
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        // From Android 10 the foreground service type is passed, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            context.startForeground(1, notificationBuilder.build())
        }
    }

    private fun createBuilder(context: Context, @DrawableRes appIconDrawable: Int): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, "my_cloud")
            .setContentTitle(AccountHelper.getNotificationTitleName(context))
            .setSmallIcon(appIconDrawable)
            .setAutoCancel(true)
            .setOngoing(true)
    }
}
