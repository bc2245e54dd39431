/*
 * Shadows that carry MediaSession and MediaController traffic inside the test process through one
 * shared singleton. BridgedSession records the session callback, metadata and queue in
 * MediaSessionBridge, and posts each metadata, queue or event change to the registered controller
 * callbacks. BridgedController adds and removes those callbacks, reads metadata and queue back,
 * and forwards commands to the session callback. BridgedTransportControls posts each playback
 * action to the session callback. Every delivery is a main-looper post, so nothing arrives until
 * the test runs that looper. The state outlives a single test, so reset must run before each test.
 */
package com.selrovik.reactnative.audioplayer

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.media.MediaBrowserServiceCompat
import com.selrovik.reactnative.audioplayer.media.MusicService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController

/**
 * Test helper. On a device the system's media session service carries a controller's calls to
 * the session and the session's updates to its controllers; Robolectric has no such service, so
 * these shadows carry them in-process, on the main looper as the system would.
 */
object MediaSessionBridge {
    /**
     * Only one session callback is held, so a later setCallback replaces the earlier one. While it
     * is null, calls meant for the session are dropped.
     */
    var session: MediaSession.Callback? = null
    var metadata: MediaMetadata? = null
    var queue: List<MediaSession.QueueItem>? = null
    /**
     * A callback registered twice is kept twice and hears each update twice; -= removes only its
     * first occurrence.
     */
    val controllers = mutableListOf<MediaController.Callback>()

    /**
     * The null check happens when the posted block runs, not when it is posted. A call made before
     * setCallback is therefore delivered if the callback is set before the looper runs.
     */
    fun toSession(call: (MediaSession.Callback) -> Unit) = post { session?.let(call) }

    /**
     * The list is copied when the block runs, so a callback that registers or unregisters during
     * delivery does not disturb the loop. Such a change applies from the next delivery on.
     */
    fun toControllers(call: (MediaController.Callback) -> Unit) = post { controllers.toList().forEach(call) }

    private fun post(block: () -> Unit) {
        // Posts without delay run in FIFO order on the main looper. Updates and commands therefore
        // arrive in the order they were made.
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Runs the main looper 100 ms at a time until [done]; the player's own thread gets real time
     * in between.
     */
    fun idleUntil(steps: Int = 50, done: () -> Boolean) = com.solreno.wdt.idleUntil(steps, 100, done)

    /** Creates MusicService as binding it would, and hands its binder to every bindService. */
    fun startMusicService(): MusicService {
        val app = RuntimeEnvironment.getApplication()
        // create() runs onCreate, so the service's session exists before anything binds to it.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // An intent carrying the browser-service action makes onBind return the binder that
        // MediaBrowser clients expect.
        val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        // From here on, a bindService to the MusicService component receives this binder. A
        // connection made later in the test therefore reaches this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        return service
    }

    /**
     * Clears everything a previous test left behind, including stale controller callbacks that
     * would otherwise still receive updates.
     */
    fun reset() {
        session = null
        metadata = null
        queue = null
        controllers.clear()
    }
}

@Implements(MediaSession::class)
class BridgedSession {
    /**
     * The handler is ignored; the callback is always reached through the main looper.
     */
    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        MediaSessionBridge.session = callback
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        // The metadata is stored before the post, so a controller that calls getMetadata from
        // onMetadataChanged already sees the new value.
        MediaSessionBridge.metadata = metadata
        MediaSessionBridge.toControllers { it.onMetadataChanged(metadata) }
    }

    @Implementation
    protected fun setQueue(queue: List<MediaSession.QueueItem>?) {
        // The queue is stored first for the same reason, so getQueue returns it inside
        // onQueueChanged.
        MediaSessionBridge.queue = queue
        MediaSessionBridge.toControllers { it.onQueueChanged(queue) }
    }

    @Implementation
    protected fun sendSessionEvent(event: String, extras: Bundle?) {
        // Events are not stored. Only callbacks registered when the post runs receive them.
        MediaSessionBridge.toControllers { it.onSessionEvent(event, extras) }
    }
}

@Implements(MediaController::class)
class BridgedController : ShadowMediaController() {
    @Implementation
    override fun registerCallback(callback: MediaController.Callback, handler: Handler?) {
        // The handler is ignored here too. Callbacks from every controller share one list, so each
        // controller hears every session update.
        MediaSessionBridge.controllers += callback
    }

    @Implementation
    override fun unregisterCallback(callback: MediaController.Callback) {
        MediaSessionBridge.controllers -= callback
    }

    /**
     * Reads whatever the session last set, or null before any setMetadata or after reset.
     */
    @Implementation
    override fun getMetadata(): MediaMetadata? = MediaSessionBridge.metadata

    @Implementation
    protected fun getQueue(): List<MediaSession.QueueItem>? = MediaSessionBridge.queue

    /**
     * The ResultReceiver is passed through unchanged, so the session's reply goes straight back to
     * the caller.
     */
    @Implementation
    protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) =
        MediaSessionBridge.toSession { it.onCommand(command, args, cb) }
}

@Implements(MediaController.TransportControls::class)
class BridgedTransportControls {
    /**
     * Each transport action becomes the matching session callback, posted to the main looper like
     * every other call.
     */
    @Implementation protected fun play() = MediaSessionBridge.toSession { it.onPlay() }
    @Implementation protected fun pause() = MediaSessionBridge.toSession { it.onPause() }
    @Implementation protected fun stop() = MediaSessionBridge.toSession { it.onStop() }
    @Implementation protected fun seekTo(pos: Long) = MediaSessionBridge.toSession { it.onSeekTo(pos) }
    @Implementation protected fun skipToNext() = MediaSessionBridge.toSession { it.onSkipToNext() }
    @Implementation protected fun skipToPrevious() = MediaSessionBridge.toSession { it.onSkipToPrevious() }

    /**
     * mediaId and extras reach onPlayFromMediaId unchanged.
     */
    @Implementation
    protected fun playFromMediaId(mediaId: String, extras: Bundle?) =
        MediaSessionBridge.toSession { it.onPlayFromMediaId(mediaId, extras) }

    @Implementation
    protected fun sendCustomAction(action: String, args: Bundle?) =
        MediaSessionBridge.toSession { it.onCustomAction(action, args) }
}
