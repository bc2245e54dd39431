package com.selrovik.reactnative.audioplayer.media

import K4.A_2

import S4.X_2
import S4.Y_2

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

import bc.N_2
import bc.U0_2
import bc.d0_2

import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.ErrorProps

import app.media.library.MediaSource
import playback.ErrorReporter
import playback.MediaQueuePreparer
import playback.NotificationBuilder
import strings.ErrorMessages

import java.io.EOFException

import kotlinx.coroutines.launch

import s4.F0_2
import s4.J0_2
import s4.e1_2
import s4.s_2

open class MusicService : MediaBrowserServiceCompat() {
    private var isForeground = false
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationBuilder
    private lateinit var mediaSource: MediaSource
    protected lateinit var mediaSession: MediaSessionCompat
    protected lateinit var mediaController: MediaControllerCompat
    private lateinit var sessionConnector: x4.a_2

    private val serviceJob = U0_2.b()

    private val serviceScope = N_2.a(d0_2.c().b0(serviceJob))

    // Player
    private var playerListener = PlayerListener()
    private val trackSelectorParameters = u4.f_2.b_2()
        .c(2)
        .e(1)
        .a()
    /**
     * Built on first access, which happens in onCreate. The track selector parameters are applied
     * once, at creation.
     */
    private val playerLazy = lazy {
        s_2.b_2(this@MusicService).h().also {
            it.V(trackSelectorParameters, true)
        }
    }
    private val player: s_2
        get() = playerLazy.value

    /**
     * Returns true at once. The receiver gets -1 with an empty bundle only after update finishes
     * on serviceScope. A null receiver gets nothing.
     */
    private val updateCommand = { _: Bundle, result: ResultReceiver? ->
        serviceScope.launch {
            mediaSource.update()
            result?.send(-1, Bundle.EMPTY)
        }
        true
    }

    private fun sendSeekableState() {
        val bundle = Bundle().apply {
            putBoolean(IS_SEEKABLE, player.n())
        }

        mediaSession.sendSessionEvent(PLAYER_SEEKABLE, bundle)
    }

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

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    ) {
        // Every parent id returns an empty list, so browsing never shows items.
        result.sendResult(emptyList())
    }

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
                    // From Android 12, a PendingIntent must declare its mutability. Earlier
                    // versions accept 0. sessionIntent stays null if the package has no launch
                    // intent.
                    PendingIntent.getActivity(this, 0, sessionActivityIntent, PendingIntent.FLAG_MUTABLE)
                } else {
                    PendingIntent.getActivity(this, 0, sessionActivityIntent, 0)
                }
            }

        // Create a new MediaSession
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            s(sessionIntent)
            i(true)
        }

        // Browser clients need the token before they connect, and it can be set only once, so it
        // is set here in onCreate.
        sessionToken = mediaSession.sessionToken

        mediaController = MediaControllerCompat(this, mediaSession).apply {
            i(MediaControllerCallback())
        }

        // Build Becoming Noisy Receiver and register later
        becomingNoisyReceiver =
            BecomingNoisyReceiver(this, mediaSession.sessionToken)

        // Create the MediaSource
        mediaSource = MediaSource()

        // Connect the player to the media session
        sessionConnector = x4.a_2(mediaSession).also {
            it.K(player)
            val mediaQueuePreparer = MediaQueuePreparer(this, mediaSource, player)
            it.J(mediaQueuePreparer)

            it.L(MediaDescriptionAdapter(mediaSession))
        }

        // Set Command receiver
        sessionConnector.H(SessionCallback())

        // Listen for Player events
        player.Z(playerListener)
    }

    override fun onDestroy() {
        mediaSession.i(false)
        mediaSession.release()
        // Cancels serviceJob, the job serviceScope was built from.
        serviceJob.cancel()
    }

    /**
     * Swiping the task away stops playback and resets the shared connection.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        player.stop()

        MusicServiceConnection.reset()
    }

    private inner class SessionCallback : x4.a_2.c_2 {

        override fun m(
            player: J0_2,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?,
        ): Boolean {

            // Handle custom commands
            if (command == COMMAND_UPDATE) {
                // A null extras is replaced with an empty bundle before the update command runs.
                val bundle = extras ?: Bundle.EMPTY
                return updateCommand(bundle, cb)
            } else {
                return false
            }
        }
    }

    private inner class PlayerListener : J0_2.e_2 {
        /**
         * Called only when error.c?.a is non-null.
         */
        private fun getErrorMessage(error: K4.p_2.a_2): String {
            var errorString = resources.getString(
                ErrorMessages.sourceDetailError, error.c?.a
            )
            return errorString
        }

        override fun a0(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == 3) {
                sendSeekableState()
            }
        }

        override fun f0(trackGroups: X_2, trackSelections: l5.m_2) {
            sendSeekableState()
        }

        override fun h(error: F0_2) {
            var isRecoverable = false
            val errorBundle = Bundle()
            // Every branch yields a message. A cause of an unrecognised type under type 1 gives an
            // empty one.
            var errorMessage = when (error.a) {
                1 -> {
                    val cause = error.cause
                    if (cause is K4.p_2.a_2) {
                        if (cause.c?.a != null) {
                            getErrorMessage(cause)
                        } else if (cause.cause is A_2.c_2) {
                            resources.getString(ErrorMessages.sourceCauseError)
                        } else if (cause.b) {
                            resources.getString(ErrorMessages.sourceFlaggedError, cause.a)
                        } else {
                            resources.getString(ErrorMessages.sourceError, cause.a)
                        }
                    } else {
                        ""
                    }
                }

                0 -> {
                    val cause = error.cause
                    if (cause is EOFException) {
                        // A null message becomes the text "null", because Kotlin's toString on
                        // null returns that.
                        cause.message.toString()
                    } else if (cause is n5.A_2.d_2) {
                        // Only causes of n5.A_2.d_2 mark the error recoverable.
                        val message = if (cause is n5.A_2.f_2) {
                            cause.message.toString()
                        } else {
                            val message = cause.message.toString()

                            // The current position is recorded only for d_2 causes that are not
                            // f_2.
                            errorBundle.putLong(
                                ErrorProps.POSITION.title,
                                player.currentPosition
                            )
                            message
                        }
                        isRecoverable = true
                        message
                    } else if (cause is Y_2) {
                        resources.getString(ErrorMessages.rendererSourceError)
                    } else {
                        resources.getString(ErrorMessages.rendererError)
                    }
                }

                else -> resources.getString(ErrorMessages.playbackError)
            }

            // Type, recoverable flag and message always go out together in one PLAYBACK_ERROR
            // event.
            errorBundle.putInt(ErrorProps.TYPE.title, error.a)
            errorBundle.putBoolean(ErrorProps.IS_RECOVERABLE.title, isRecoverable)
            errorBundle.putString(ErrorProps.MESSAGE.title, errorMessage)

            mediaSession.sendSessionEvent(PLAYBACK_ERROR, errorBundle)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        private suspend fun updateNotification(state: PlaybackStateCompat) {
            // Skip building a notification when the controller has nothing to show or the state is "none".
            val notification =
                if (mediaController.b() != null && state.i() != PlaybackState.STATE_NONE
                ) {
                    notificationBuilder.buildNotification(mediaSession.sessionToken)
                } else {
                    null
                }

            when (state.i()) {
                PlaybackState.STATE_BUFFERING, PlaybackState.STATE_PLAYING -> {
                    // register does nothing if already registered, so it can run on every
                    // buffering or playing update.
                    becomingNoisyReceiver.register()

                    // Places the Service in the foreground and update the notification.
                    notification?.let {
                        notificationManager.notify(NOW_PLAYING_NOTIFICATION, it)
                        // Every update re-posts the notification, but the service is promoted only
                        // once, until it leaves the foreground again.
                        if (!isForeground) {
                            try {
                                // The service is started as well as bound so it outlives its
                                // browser clients. Once startForegroundService is called,
                                // startForeground must follow promptly, which the lines below do.
                                ContextCompat.startForegroundService(
                                    applicationContext,
                                    Intent(
                                        applicationContext,
                                        this@MusicService::class.java
                                    )
                                )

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
                                ErrorReporter.report(e)
                            }
                        }
                    }
                }

                else -> {
                    // unregister does nothing when not registered, so it can run for every other
                    // state.
                    becomingNoisyReceiver.unregister()

                    // If not playing anymore, keep the notification up to date while in the foreground.
                    if (isForeground) {
                        // Only the none state leaves the foreground and stops the service. Paused
                        // or stopped states stay in the foreground and only refresh the
                        // notification. After this branch, notification is always null, because it
                        // is never built for the none state.
                        if (state.i() == PlaybackState.STATE_NONE) {
                            // Passing true also removes the notification.
                            stopForeground(true)
                            isForeground = false

                            // If playback has ended, also stop the service.
                            stopSelf()
                        }

                        notification?.let {
                            notificationManager.notify(NOW_PLAYING_NOTIFICATION, it)
                        }
                    }
                }
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Metadata changes reuse the current playback state. If there is none, nothing is
            // updated.
            mediaController.playbackState?.let {
                serviceScope.launch {
                    updateNotification(it)
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let {
                serviceScope.launch {
                    updateNotification(state)
                }
            }
        }
    }

    private class MediaDescriptionAdapter(
        mediaSession: MediaSessionCompat,
    ) : x4.b_2(mediaSession) {
        private val window = e1_2.d_2()

        override fun n(player: J0_2, windowIndex: Int): MediaDescriptionCompat? {
            val mediaDescription = player.C()
                .t(windowIndex, window).b as MediaDescriptionCompat
            return mediaDescription
        }
    }

    private class BecomingNoisyReceiver(
        private val context: Context,
        sessionToken: MediaSessionCompat.Token,
    ) : BroadcastReceiver() {
        private var isRegistered = false

        private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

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

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                controller.h().a()
            }
        }
    }

    companion object {
        /**
         * The same id is used for notify and startForeground, so one notification is replaced
         * rather than duplicated.
         */
        private const val NOW_PLAYING_NOTIFICATION = 45881
        private const val MEDIA_ROOT_ID = "/"
        private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        private const val IS_SEEKABLE = "IS_SEEKABLE"
        private const val PLAYER_SEEKABLE = "com.selrovik.reactnative.audioplayer.session.PLAYER_SEEKABLE"
        private const val PLAYBACK_ERROR = "com.selrovik.reactnative.audioplayer.session.PLAYBACK_ERROR"
        private const val COMMAND_UPDATE = "com.selrovik.reactnative.audioplayer.COMMAND.UPDATE"
    }
}
