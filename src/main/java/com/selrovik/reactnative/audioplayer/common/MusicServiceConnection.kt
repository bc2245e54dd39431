/*
 * Keeps a connection to MusicService through MediaBrowserCompat and copies its media session into
 * LiveData fields for observers. Constructing the object starts the connect. Once the browser
 * reports a connection, a MediaControllerCompat is built from the session token, and
 * MediaControllerCallback copies playback state, metadata, repeat, shuffle, seekability and error
 * messages into the LiveData. Playback requests go out through the controller's transport controls
 * and custom commands through sendCommand, so both depend on the connection having completed. The
 * companion object holds one shared instance, which clear disconnects and drops.
 */
package com.selrovik.reactnative.audioplayer.common

import android.content.ComponentName
import android.content.Context
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.ExoPlaybackException
import com.selrovik.reactnative.audioplayer.media.MusicService
import com.selrovik.reactnative.audioplayer.models.ErrorProps
import defaults.MediaDefaults

/**
 *  Class to provide connection to an app's [MusicService] and the [MediaSessionCompat].
 *  The connection is started when the class is created.
 *
 */

class MusicServiceConnection(private val context: Context, serviceComponent: ComponentName = ComponentName(context, MusicService::class.java)) {

    val seekable = MutableLiveData(true)

    val error = MutableLiveData("")
    /**
     * Initial values come from MediaDefaults, so observers never get null before the session
     * reports; the callbacks also put these defaults back when the session sends null.
     */
    val playbackState = MutableLiveData<PlaybackStateCompat>(MediaDefaults.emptyPlaybackState())
    val nowPlaying = MutableLiveData<MediaMetadataCompat>(MediaDefaults.emptyMetadata())
    val repeatMode = MutableLiveData<Int>(PlaybackStateCompat.REPEAT_MODE_NONE)
    val shuffleMode = MutableLiveData<Int>(PlaybackStateCompat.SHUFFLE_MODE_NONE)

    private val mediaBrowserCallback = MediaBrowserCallback(context)
    private val mediaControllerCallback = MediaControllerCallback()
    private val mediaBrowser = MediaBrowserCompat(context, serviceComponent, mediaBrowserCallback, null)
            .apply { connect() }

    /**
     * Assigned only in onConnected, so getTransportControls throws
     * UninitializedPropertyAccessException until the browser has connected.
     */
    private lateinit var mediaController: MediaControllerCompat


    fun getTransportControls() = mediaController.transportControls

    private fun disconnect() {
        // The controller is never created if the connection did not complete, so unregistering is
        // skipped in that case.
        if (::mediaController.isInitialized) {
            mediaController.unregisterCallback(mediaControllerCallback)
        }
        mediaBrowser.disconnect()
    }

    /**
     * With force set, the item is toggled whatever the state; otherwise the request is ignored
     * unless the player is idle or in error, e.g. a call made while STATE_PLAYING does nothing.
     */
    fun play(mediaId: String, force: Boolean = false) {
        if (force) {
            togglePlayback(mediaId)
        } else {
            // Reads the framework PlaybackState behind the compat object so its state can be
            // compared with the PlaybackState constants below.
            val state = (playbackState.value?.playbackState as PlaybackState).state

            // Only start playback when the player is idle or failed
            if (state == PlaybackState.STATE_NONE || state == PlaybackState.STATE_ERROR) {
                togglePlayback(mediaId)
            }
        }

    }

    /**
     * Acts on the current item only when mediaId matches nowPlaying's media id and the player is
     * buffering, playing or paused; any other id or state starts mediaId afresh through
     * playFromMediaId.
     */
    private fun togglePlayback(mediaId: String) {
        val state = playbackState.value

        if (state != null && (state.state == PlaybackStateCompat.STATE_BUFFERING || state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_PAUSED) && mediaId == nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
            playbackState.value?.let { playbackState ->
                when {
                    // Example: for the same id, PLAYING or BUFFERING pauses; PAUSED resumes when
                    // ACTION_PLAY or ACTION_PLAY_PAUSE is among the allowed actions; otherwise
                    // nothing is sent.
                    playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PLAYING -> {
                        getTransportControls().pause()
                    }
                    (playbackState.actions and PlaybackStateCompat.ACTION_PLAY) != 0L ||
                            ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L && playbackState.state == PlaybackStateCompat.STATE_PAUSED) -> {
                        getTransportControls().play()
                    }
                    else -> {
                    }
                }
            }
        } else {
            getTransportControls().playFromMediaId(mediaId, null)
        }
    }

    /**
     * Returns false without sending when the browser is not connected; otherwise returns true at
     * once and later hands the service's result code and bundle to resultCallback on the main
     * thread.
     */
    fun sendCommand(command: String, parameters: Bundle?, resultCallback: (Int, Bundle?) -> Unit): Boolean {
        return if (mediaBrowser.isConnected) {
            val parent = Handler(context.mainLooper)

            mediaController.sendCommand(command, parameters, object : ResultReceiver(parent) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    resultCallback(resultCode, resultData)
                }
            })

            true
        } else {
            false
        }
    }

    private inner class MediaBrowserCallback(private val context: Context) : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The controller and its callback are set up here because the session token exists
            // only after the connection succeeds.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(mediaControllerCallback);
            };

            // Seeds repeat and shuffle from the session, since the controller callback updates
            // them only on later playback state changes.
            repeatMode.value = mediaController.repeatMode
            shuffleMode.value = mediaController.shuffleMode
            seekable.value = true
        }


        override fun onConnectionSuspended() {
        }

        override fun onConnectionFailed() {
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        /**
         * Repeat and shuffle are read again on every state change; a return to STATE_NONE also
         * clears the error message and makes the player seekable again.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.value = state ?: MediaDefaults.emptyPlaybackState()
            repeatMode.value = mediaController.repeatMode
            shuffleMode.value = mediaController.shuffleMode

            if (state?.state == PlaybackStateCompat.STATE_NONE) {
                error.value = ""
                seekable.value = true
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.value = metadata ?: MediaDefaults.emptyMetadata()
        }


        override fun onSessionDestroyed() {
            mediaBrowserCallback.onConnectionSuspended()
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)

            // Handles two custom events from the service; any other event gets only the base
            // handler.
            if (event == "com.selrovik.reactnative.audioplayer.session.PLAYBACK_ERROR") {
                // A non-recoverable error only publishes its message. A recoverable one of TYPE_SOURCE
                // restarts the current item.
                if (extras?.getBoolean(ErrorProps.IS_RECOVERABLE.title) == false) {
                    val errorMessage = extras.getString(ErrorProps.MESSAGE.title)

                    error.value = errorMessage
                } else if(extras!!.getInt(ErrorProps.TYPE.title) == ExoPlaybackException.TYPE_SOURCE) {
                    // Recoverable error: restart the current item from the reported position
                    val position = extras.getLong(ErrorProps.POSITION.title)

                    // The position is passed on only when positive, e.g. 42000 is put into the
                    // bundle while 0 leaves it empty, so playback starts with no given position.
                    val bundle = Bundle()

                    if (position > 0) {
                        bundle.putLong(ErrorProps.POSITION.title, position)
                    }

                    // The item to restart is taken from the last metadata the session reported.
                    val metadata = nowPlaying.value

                    if (metadata != null) {
                        getTransportControls().playFromMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), bundle);
                    } else {
                        Log.e("MusicServiceConnection", "onSessionEvent: wrong nowPlaying state");
                    }
                }
            } else if (event == "com.selrovik.reactnative.audioplayer.session.PLAYER_SEEKABLE") {
                // With no extras, the value becomes null rather than false.
                seekable.value = extras?.getBoolean("IS_SEEKABLE")
            }
        }
    }

    companion object {
        /**
         * Volatile lets the unlocked first read in getOrCreate see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: MusicServiceConnection? = null

        /**
         * Disconnects and drops the current instance, so the next getOrCreate builds and connects a
         * new instance.
         */
        fun clear() {
            synchronized(this) {
                instance?.disconnect()
                instance = null
            }
        }

        /**
         * Double-checked: the lock is taken only while no instance exists. The context is used
         * only at first creation; later calls return the existing instance whatever context they
         * pass.
         */
        fun getOrCreate(context: Context) = instance ?: synchronized(this) {
            instance ?: MusicServiceConnection(context)
                    .also { instance = it }
        }
    }
}
