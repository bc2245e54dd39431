/*
 * Builds placeholder playback state and metadata: no state, at position 0 and speed 0, with an
 * empty media id and zero duration. Each call returns new objects.
 */
package defaults

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * The state and metadata shown before the service reports any.
 */
object MediaDefaults {
    fun emptyPlaybackState(): PlaybackStateCompat =
        PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build()

    fun emptyMetadata(): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
        .build()
}
