/*
 * Prepares the ExoPlayer when a media session asks for a media id. The whole MediaSource catalogue
 * becomes the player's queue, starting at the item with that id. Search, URI and custom-command
 * requests are accepted but do nothing.
 */
package playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.PlaybackStateCompat
import app.media.library.MediaSource
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.selrovik.reactnative.audioplayer.models.ErrorProps

/**
 * Queues the whole catalogue and starts at the requested item, at the "position" extra if given.
 */
class MediaQueuePreparer(
    context: Context,
    private val mediaSource: MediaSource,
    private val player: ExoPlayer
) : MediaSessionConnector.PlaybackPreparer {

    /**
     * Only media-id prepare and play are advertised, and the connector routes both to
     * onPrepareFromMediaId.
     */
    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

    override fun onPrepare(playWhenReady: Boolean) {
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        val index = mediaSource.items.indexOfFirst { it.mediaId == mediaId }
        // An unknown id returns without touching the current queue or player state.
        if (index < 0) return
        // The start position is in milliseconds. Bundle.getLong already returns 0 when the key is
        // absent, so the elvis applies only when extras is null.
        player.setMediaItems(mediaSource.items, index, extras?.getLong(ErrorProps.POSITION.title) ?: 0L)
        onPrepare(playWhenReady)
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) = Unit

    /**
     * Returning false tells the connector that no custom command was handled.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) = false
}
