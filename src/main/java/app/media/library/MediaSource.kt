package app.media.library

import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.MediaItem
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerModule
import playlist.PlaylistItem
import utils.parseUri

/**
 * The service's catalogue: the module's playlist as player items. Each item's tag is the
 * description the session's queue and metadata are built from.
 */
class MediaSource {
    var items: List<MediaItem> = emptyList()
        private set

    fun update() {
        items = ReactNativeAudioPlayerModule.getItems().map { it.toMediaItem() }
    }

    private fun PlaylistItem.toMediaItem(): MediaItem {
        val extras = Bundle().apply {
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
            putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, image)
            putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year.toLong())
            putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
            putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, totalTrackCount)
            // A known duration stands until the player reads the real one.
            if (duration > 0) putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
        }
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(id)
            .setTitle(title)
            .setSubtitle(artist)
            .setIconUri(image.parseUri())
            .setMediaUri(source.parseUri())
            .setExtras(extras)
            .build()
        return MediaItem.Builder().setMediaId(id).setUri(source).setTag(description).build()
    }
}
