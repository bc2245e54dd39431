/*
 * Builds the media notification from a session token. It first registers a low-importance channel,
 * then reads the current metadata through a controller, and lets MediaStyle show the session's
 * transport controls. Repeated calls register the same channel id again, which Android treats as
 * an update. setOnlyAlertOnce keeps a rebuilt notification from alerting again.
 */
package playback

import android.app.Notification
import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.selrovik.reactnative.audioplayer.R

/**
 * The now-playing notification: the session's track, with the session's controls.
 */
class NotificationBuilder(private val context: Context) {

    fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.now_playing))
                .build()
        )
        val controller = MediaControllerCompat(context, sessionToken)
        // This is null while the session has no metadata, and the title and text are then left
        // unset.
        val description = controller.metadata?.description
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentIntent(controller.sessionActivity)
            .setContentTitle(description?.title)
            .setContentText(description?.subtitle)
            .setSmallIcon(R.drawable.ic_play)
            .setStyle(MediaStyle().setMediaSession(sessionToken))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * One fixed channel id, so every notification this class builds posts into the same channel.
     */
    private companion object {
        const val CHANNEL_ID = "com.selrovik.reactnative.audioplayer.NOW_PLAYING"
    }
}
