/*
 * Runs audio playback as a browsable media service: an ExoPlayer is bound to a MediaSessionCompat
 * through a MediaSessionConnector, and clients reach it through the session token published in
 * onCreate. Player events go out as session events carrying seekability and error bundles.
 * Playback-state and metadata changes come back through MediaControllerCallback, which rebuilds
 * the notification on a main-thread coroutine scope and moves the service into or out of the
 * foreground. onCreate must run before anything touches the lateinit fields, and onDestroy
 * releases the session and player and cancels pending coroutines.
 */
package com.selrovik.reactnative.audioplayer.media

import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.utils.MediaConstants

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException

import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.ErrorProps

import app.media.library.MediaSource
import playback.ErrorReporter
import playback.MediaQueuePreparer
import playback.NotificationBuilder
import strings.ErrorMessages

import java.io.EOFException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Open, with the session and controller protected so a subclass can reach them; every lateinit
 * field below is assigned in onCreate.
 */
open class MusicService : MediaBrowserServiceCompat() {
    /**
     * Set only after startForeground returns, so the foreground start is tried once per foreground
     * period and stopForeground runs only when this is true.
     */
    private var isForeground = false
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationBuilder
    private lateinit var mediaSource: MediaSource
    protected lateinit var mediaSession: MediaSessionCompat
    protected lateinit var mediaController: MediaControllerCompat
    private lateinit var sessionConnector: MediaSessionConnector

    /**
     * A SupervisorJob keeps one failed coroutine from cancelling its siblings; onDestroy cancels
     * it, which drops pending notification updates and update commands.
     */
    private val serviceJob = SupervisorJob()

    /**
     * Main dispatcher, so updateNotification and the update command run on the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    // Player
    private var playerListener = PlayerListener()
    /**
     * Music content with media usage; passed to the player together with automatic audio-focus
     * handling.
     */
    private val audioAttributes = AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()
    /**
     * Lazy so the player is built on first access in onCreate, after the service has a usable
     * context, not while the service object is being constructed.
     */
    private val playerLazy = lazy {
        ExoPlayer.Builder(this@MusicService).build().also {
            it.setAudioAttributes(audioAttributes, true)
        }
    }
    private val player: ExoPlayer
        get() = playerLazy.value

    /**
     * Returns true at once so the connector treats the command as handled, while the update runs
     * asynchronously; the result receiver, if any, is answered only after mediaSource.update
     * finishes, and not at all if the scope is cancelled first.
     */
    private val updateCommand = { _: Bundle, result: ResultReceiver? ->
        serviceScope.launch {
            mediaSource.update()
            result?.send(-1, Bundle.EMPTY)
        }
        true
    }

    /**
     * Sends the current item's seekability to session clients; called when the player becomes
     * ready and whenever tracks change, because either can change it.
     */
    private fun sendSeekableState() {
        val bundle = Bundle().apply {
            putBoolean(IS_SEEKABLE, player.isCurrentMediaItemSeekable)
        }

        mediaSession.sendSessionEvent(PLAYER_SEEKABLE, bundle)
    }

    /**
     * Every client gets the same root, whatever its package or uid, with search marked unsupported
     * and content-style hints in the extras.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): MediaBrowserServiceCompat.BrowserRoot {
        val extras = Bundle().apply {
            putBoolean(MediaConstants.BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED, false)
            putBoolean(CONTENT_STYLE_SUPPORTED, true)
            putInt(CONTENT_STYLE_BROWSABLE_HINT, 2)
            putInt(CONTENT_STYLE_PLAYABLE_HINT, 1)
        }

        return MediaBrowserServiceCompat.BrowserRoot(MEDIA_ROOT_ID, extras)
    }

    /**
     * Sends an empty list for any parentId, so browsing lists no items; playback goes through the
     * session instead.
     */
    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    ) {
        result.sendResult(emptyList())
    }

    /**
     * The lint suppression covers the pre-S PendingIntent created with flags 0.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onCreate() {
        super.onCreate()

        // Build the Notification Manager and Builder
        notificationManager = NotificationManagerCompat.from(this)
        notificationBuilder = NotificationBuilder(this)

        // Create PendingIntent for the MediaSession
        val sessionIntent = packageManager
            ?.getLaunchIntentForPackage(this.packageName)?.let { sessionActivityIntent ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(this, 0, sessionActivityIntent, PendingIntent.FLAG_MUTABLE)
                } else {
                    PendingIntent.getActivity(this, 0, sessionActivityIntent, 0)
                }
            }

        // Create a new MediaSession
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setSessionActivity(sessionIntent)
            isActive = true
        }

        // Publishing the token is what lets browser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        // A controller on the service's own session, so its callback sees the state and metadata
        // that the connector publishes from the player.
        mediaController = MediaControllerCompat(this, mediaSession).apply {
            registerCallback(MediaControllerCallback())
        }

        // Build Becoming Noisy Receiver and register later
        becomingNoisyReceiver =
            BecomingNoisyReceiver(this, mediaSession.sessionToken)

        // Create the MediaSource
        mediaSource = MediaSource()

        // Connect the player to the media session
        sessionConnector = MediaSessionConnector(mediaSession).also {
            // First access to player, which triggers the lazy build.
            it.setPlayer(player)
            val mediaQueuePreparer = MediaQueuePreparer(this, mediaSource, player)
            it.setPlaybackPreparer(mediaQueuePreparer)

            // The queue navigator takes each queue entry's description from the timeline window
            // tag.
            it.setQueueNavigator(MediaDescriptionAdapter(mediaSession))
        }

        // Set Command receiver
        sessionConnector.registerCustomCommandReceiver(SessionCallback())

        // Listen for Player events
        player.addListener(playerListener)
    }

    /**
     * The session is deactivated and released before the player; unregistering the noisy receiver
     * does nothing if it was never registered.
     */
    override fun onDestroy() {
        mediaSession.isActive = false
        mediaSession.release()
        player.release()
        serviceJob.cancel()
        becomingNoisyReceiver.unregister()
    }

    /**
     * Stops playback without releasing the player or stopping the service when the app's task is
     * removed.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        player.stop()

        MusicServiceConnection.clear()
    }

    private inner class SessionCallback : MediaSessionConnector.CommandReceiver {

        /**
         * Returns false for any command other than COMMAND_UPDATE, leaving it unhandled; null
         * extras become Bundle.EMPTY, which updateCommand ignores anyway.
         */
        override fun onCommand(
            player: Player,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?,
        ): Boolean {

            // Handle custom commands
            if (command == COMMAND_UPDATE) {
                val bundle = extras ?: Bundle.EMPTY
                return updateCommand(bundle, cb)
            } else {
                return false
            }
        }
    }

    private inner class PlayerListener : Player.Listener {
        /**
         * Called only when error.codecInfo?.name is non-null.
         */
        private fun getErrorMessage(error: DecoderInitializationException): String {
            return resources.getString(
                ErrorMessages.sourceDetailError, error.codecInfo?.name
            )
        }

        /**
         * Only the READY state sends seekability; every other state is ignored here.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_READY) {
                sendSeekableState()
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            sendSeekableState()
        }

        /**
         * Always sends one PLAYBACK_ERROR event with the type, recoverability and message. For
         * example, an HttpDataSourceException without a response code at position 12000 ms gives
         * isRecoverable true and POSITION 12000, while an InvalidResponseCodeException gives false
         * and no position.
         */
        override fun onPlayerError(error: PlaybackException) {
            var isRecoverable = false
            val errorBundle = Bundle()
            // Every branch yields a message. A cause of an unrecognised type under TYPE_RENDERER gives an
            // empty one.
            var errorMessage = when ((error as ExoPlaybackException).type) {
                ExoPlaybackException.TYPE_RENDERER -> {
                    val cause = error.cause
                    // Decoder failures are checked in order: a named codec, then a decoder query
                    // failure, then a required secure decoder, then a generic message with the
                    // MIME type.
                    if (cause is DecoderInitializationException) {
                        if (cause.codecInfo?.name != null) {
                            getErrorMessage(cause)
                        } else if (cause.cause is DecoderQueryException) {
                            resources.getString(ErrorMessages.sourceCauseError)
                        } else if (cause.secureDecoderRequired) {
                            resources.getString(ErrorMessages.sourceFlaggedError, cause.mimeType)
                        } else {
                            resources.getString(ErrorMessages.sourceError, cause.mimeType)
                        }
                    } else {
                        ""
                    }
                }

                ExoPlaybackException.TYPE_SOURCE -> {
                    val cause = error.cause
                    if (cause is EOFException) {
                        // toString on a null message gives the text "null" instead of throwing.
                        cause.message.toString()
                    } else if (cause is HttpDataSourceException) {
                        // Only HTTP data source causes without a server response code mark the
                        // error recoverable.
                        val message = if (cause is InvalidResponseCodeException) {
                            cause.message.toString()
                        } else {
                            val message = cause.message.toString()

                            // The current position is recorded only for causes without a response
                            // code.
                            errorBundle.putLong(
                                ErrorProps.POSITION.title,
                                player.currentPosition
                            )
                            message
                        }
                        // True only for HTTP failures that got no server response code; every
                        // other path leaves it false.
                        isRecoverable = cause !is InvalidResponseCodeException
                        message
                    } else if (cause is UnrecognizedInputFormatException) {
                        resources.getString(ErrorMessages.rendererSourceError)
                    } else {
                        resources.getString(ErrorMessages.rendererError)
                    }
                }

                else -> resources.getString(ErrorMessages.playbackError)
            }

            // The type is added after the message is chosen and comes from the cast error, so it
            // holds the ExoPlaybackException type constant.
            errorBundle.putInt(ErrorProps.TYPE.title, error.type)
            errorBundle.putBoolean(ErrorProps.IS_RECOVERABLE.title, isRecoverable)
            errorBundle.putString(ErrorProps.MESSAGE.title, errorMessage)

            mediaSession.sendSessionEvent(PLAYBACK_ERROR, errorBundle)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        /**
         * A notification is also built for paused or stopped states when metadata exists. While
         * buffering or playing with no notification, only the noisy receiver is registered and the
         * service does not enter the foreground.
         */
        private suspend fun updateNotification(state: PlaybackStateCompat) {
            // Skip building a notification when the controller has nothing to show or the state is "none".
            val notification =
                if (mediaController.metadata != null && state.state != PlaybackState.STATE_NONE
                ) {
                    notificationBuilder.buildNotification(mediaSession.sessionToken)
                } else {
                    null
                }

            when (state.state) {
                PlaybackState.STATE_BUFFERING, PlaybackState.STATE_PLAYING -> {
                    becomingNoisyReceiver.register()

                    // Places the Service in the foreground and update the notification.
                    notification?.let {
                        // The same id is used here and in startForeground, so both update one
                        // notification.
                        notificationManager.notify(NOW_PLAYING_NOTIFICATION, it)
                        if (!isForeground) {
                            try {
                                // Starting the service as a started service keeps it alive after
                                // clients unbind; Android then expects startForeground to follow
                                // promptly, which the next call does.
                                ContextCompat.startForegroundService(
                                    applicationContext,
                                    Intent(
                                        applicationContext,
                                        this@MusicService::class.java
                                    )
                                )

                                // From API Q the media-playback service type is declared.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    startForeground(
                                        NOW_PLAYING_NOTIFICATION,
                                        it,
                                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                    )
                                } else {
                                    startForeground(NOW_PLAYING_NOTIFICATION, it)
                                }

                                isForeground = true
                            } catch (e: ForegroundServiceStartNotAllowedException) {
                                // isForeground stays false, so the next buffering or playing state
                                // tries again.
                                ErrorReporter.report(e)
                            }
                        }
                    }
                }

                else -> {
                    // Any state other than buffering or playing stops listening for
                    // audio-becoming-noisy.
                    becomingNoisyReceiver.unregister()

                    // If not playing anymore, keep the notification up to date while in the foreground.
                    if (isForeground) {
                        // Only STATE_NONE leaves the foreground; paused and other states keep the
                        // service in the foreground with its notification.
                        if (state.state == PlaybackState.STATE_NONE) {
                            stopForeground(true)
                            isForeground = false

                            // If playback has ended, also stop the service.
                            stopSelf()
                        }

                        // For STATE_NONE the notification is null, so nothing is posted after
                        // stopSelf; when the service is not in the foreground, non-playing states
                        // post no update at all.
                        notification?.let {
                            notificationManager.notify(NOW_PLAYING_NOTIFICATION, it)
                        }
                    }
                }
            }
        }

        /**
         * Reuses the controller's current playback state; if there is none yet, the metadata
         * change does nothing.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaController.playbackState?.let {
                serviceScope.launch {
                    updateNotification(it)
                }
            }
        }

        /**
         * A null state is ignored.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let {
                serviceScope.launch {
                    updateNotification(state)
                }
            }
        }
    }

    /**
     * One Window is reused for every lookup. Each window tag must be a MediaDescriptionCompat, or
     * the cast throws.
     */
    private class MediaDescriptionAdapter(
        mediaSession: MediaSessionCompat,
    ) : TimelineQueueNavigator(mediaSession) {
        private val window = Timeline.Window()

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return player.currentTimeline
                .getWindow(windowIndex, window).tag as MediaDescriptionCompat
        }
    }

    private class BecomingNoisyReceiver(
        private val context: Context,
        sessionToken: MediaSessionCompat.Token,
    ) : BroadcastReceiver() {
        /**
         * The flag makes register and unregister safe to call repeatedly; unregisterReceiver on a
         * receiver that is not registered would throw.
         */
        private var isRegistered = false

        private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

        /**
         * A separate controller built from the token, so a pause from the broadcast goes through
         * the session's transport controls like any other client command.
         */
        private val controller = MediaControllerCompat(context, sessionToken)

        fun register() {
            if (!isRegistered) {
                context.registerReceiver(this, intentFilter)
                isRegistered = true
            }
        }

        fun unregister() {
            if (isRegistered) {
                context.unregisterReceiver(this)
                isRegistered = false
            }
        }

        /**
         * The filter only admits this action, but it is checked again before pausing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                controller.transportControls.pause()
            }
        }
    }

    companion object {
        /**
         * Shared by notify and startForeground so they address the same notification.
         */
        private const val NOW_PLAYING_NOTIFICATION = 45881
        private const val MEDIA_ROOT_ID = "/"
        private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        /**
         * Bundle key for the flag sent with PLAYER_SEEKABLE.
         */
        private const val IS_SEEKABLE = "IS_SEEKABLE"
        private const val PLAYER_SEEKABLE = "com.selrovik.reactnative.audioplayer.session.PLAYER_SEEKABLE"
        private const val PLAYBACK_ERROR = "com.selrovik.reactnative.audioplayer.session.PLAYBACK_ERROR"
        /**
         * The only custom command SessionCallback accepts.
         */
        private const val COMMAND_UPDATE = "com.selrovik.reactnative.audioplayer.COMMAND.UPDATE"
    }
}
