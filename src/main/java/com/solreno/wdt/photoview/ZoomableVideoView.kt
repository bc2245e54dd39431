/*
 * Plays a remote video through ExoPlayer on this texture view, sending a bearer token with every
 * request, fading the view in and out and applying zoom from dispatcher events. setSrc either
 * streams the URI directly or first asks FileHashHelper for a local file, whose promise falls back
 * to the URI. loadVideo reads the token off the main thread, then prepareSource builds the
 * authorized media source on Main. The player listener fades the view, rescales on new video
 * sizes, and on a 401 refreshes the token and re-prepares using the stored videoUri.
 */
package com.solreno.wdt.photoview

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.MotionEvent
import android.view.TextureView
import android.widget.ImageView
import app.auth0.TokenStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import app.errors.CodedException
import app.thumbnail.FileHashHelper
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.video.VideoSize
import timber.log.Timber

@SuppressLint("ViewConstructor")
class ZoomableVideoView(
    context: Context,
    minScale: Float,
    maxScale: Float,
    scaleType: ImageView.ScaleType,
    private val eventDispatcher: EventDispatcher) : TextureView(context) {

    /**
     * Last absolute scale received from event 7, reused whenever the video size changes so the new
     * size keeps the current zoom.
     */
    private var scale = 1f
    /**
     * Becomes true only after an event-9 restart; from then on, lifting a finger while playing
     * stops playback.
     */
    private var seekedToStart: Boolean = false
    /**
     * Set by prepareSource and read by the 401 retry, so prepareSource must have run before any
     * source error arrives.
     */
    private lateinit var videoUri: String
    private lateinit var player: ExoPlayer
    private val fadeInDuration = 500L
    private val fadeOutDuration = 500L

    /**
     * Declared before init, so it already exists when the player can report a video size.
     */
    private val textureViewAttacher = TextureViewAttacher(this, maxScale, scaleType)

    /**
     * Kotlin property initializers bypass custom setters, so the range check applies only to later
     * assignments, not to the constructor value.
     */
    private var minScale: Float = minScale
        set(value) {
            if(value < field || value > maxScale) throw RuntimeException("minScale can't be lower than 1 or larger than maxScale($maxScale)")
            field = value
        }

    private var maxScale: Float = maxScale
        set(value) {
            if(value < minScale || value > field) throw RuntimeException("maxScale can't be lower than 1 or maxScale($field)")
            field = value
        }

    private val playerListener = object : Player.Listener {
        // At STATE_ENDED the view fades to alpha 0 and stays there until loading stops again.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                ObjectAnimator.ofFloat(this@ZoomableVideoView, "alpha", 1f, 0f).run {
                    duration = fadeOutDuration
                    start()
                }
            }
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            // Animates from 0 to 1 regardless of the current alpha, each time loading becomes
            // false.
            if (!isLoading) {
                ObjectAnimator.ofFloat(this@ZoomableVideoView, "alpha", 0f, 1f).run {
                    duration = fadeInDuration
                    start()
                }
            }

        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            textureViewAttacher.applyScaleType(videoSize.width, videoSize.height, scale)
        }

        // On an HTTP 401 from the source, refresh the token and prepare the source again
        override fun onPlayerError(error: PlaybackException) {
            // Only source errors whose cause is an InvalidResponseCodeException with code 401 lead
            // to a retry; every other error is ignored here.
            if((error as? ExoPlaybackException)?.type == ExoPlaybackException.TYPE_SOURCE) {
                error.cause.let {
                    if (it is HttpDataSource.HttpDataSourceException && it is HttpDataSource.InvalidResponseCodeException) {
                        if(it.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // The callback receives the refreshed token and prepares the last URI
                            // again with it.
                            LivePhotoView.refreshAccessToken(context, true, eventDispatcher) { prepareSource(videoUri, it) }
                        }
                    }
                }
            }
        }
    }

    init {
        // The view starts invisible and is faded in by the listener's onIsLoadingChanged(false) callback over
        // fadeInDuration.
        this.alpha = 0f

        // The player must exist before setupGestures, because the registered handlers call into
        // it.
        initPlayer()
        setupGestures()
    }

    private fun downloadAndPlay(videoUri: String, hash: String) {
        // The promise decides between the cached file and the remote URI.
        FileHashHelper.getFileByHash(context, hash, true, LocalPathPromise(videoUri, this))
    }

    private class LocalPathPromise(
        private val fallbackUri: String,
        private val view: ZoomableVideoView): Promise {
        /**
         * For example, an existing path such as a cached .mp4 plays locally, while null, "" or a
         * path with no file plays fallbackUri.
         */
        override fun resolve(value: Any?) {
            var uri = value?.toString() ?: ""
            if (uri.isEmpty() || File(uri).exists().not()) {
                uri = fallbackUri
            }
            view.loadVideo(uri)
        }

        /**
         * Only this two-argument overload loads the fallback; the other reject overloads below
         * have empty bodies.
         */
        override fun reject(code: String, message: String?) {
            view.loadVideo(fallbackUri)
        }

        override fun reject(code: String, message: String?, t: Throwable?) {}

        override fun reject(code: String, t: Throwable?) {}

        override fun reject(code: String, userInfo: WritableMap) {}

        override fun reject(code: String?, message: String?, t: Throwable?, userInfo: WritableMap?) {}

        override fun reject(t: Throwable) {}

        override fun reject(t: Throwable, userInfo: WritableMap) {}

        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) {}

        override fun reject(code: String, message: String?, userInfo: WritableMap) {}

        override fun reject(message: String) {}
    }

    private fun initPlayer() {
        player = ExoPlayer.Builder(context).build()
        player.setPlayWhenReady(false)
        player.setVideoTextureView(this)
        player.addListener(playerListener)
    }

    private fun loadVideo(videoUri: String) {
        // Each call opens its own IO scope. Preparation is switched to Main because ExoPlayer must
        // be used from the thread it was built on.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = withContext(Dispatchers.IO) {
                    TokenStore.getAccessToken(context)
                }
                withContext(Dispatchers.Main) { prepareSource(videoUri, token) }
            } catch (e: CodedException) {
                // The failure reaches JS as event 1 with {"error": {"statusCode": code}}, for
                // example statusCode 401, followed by event 3.
                Timber.e("updateToken failed:%s", e.message)
                val params = Arguments.createMap()
                val error = Arguments.createMap()
                error.putInt("statusCode", e.code)
                params.putMap("error", error)

                // Event 1 carries the error map and is followed by event 3.
                eventDispatcher.sendEvent(1, params)
                eventDispatcher.dispatchEvent(3)
            }
        }
    }

    private fun prepareSource(videoUri: String, token: String) {
        this.videoUri = videoUri
        // For token "abc", every request is sent with the header "Authorization: Bearer abc".
        val headers = hashMapOf("Authorization" to "Bearer $token")
        // The cast requires the view's context to be a ReactContext; any other context throws
        // ClassCastException.
        val dataSourceFactory = DataSourceProvider.createDataSourceFactory(context as ReactContext, null, headers)
        // Set before prepare, so playback starts as soon as enough data is buffered.
        player.setPlayWhenReady(true)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.Builder().setUri(Uri.parse(videoUri)).build())
        player.setMediaSource(mediaSource)
        player.prepare()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupGestures() {
        // 7 carries zoom parameters, 9 restarts playback from the beginning
        eventDispatcher.addEventListener {
            when(it.type()) {
                7 -> {
                    // The non-null assertion requires event 7 to carry params with the keys scale,
                    // scaleFactor, focusX and focusY.
                    val params = it.params()!!
                    scale = params.getDouble("scale").toFloat()
                    textureViewAttacher.zoomTo(
                        params.getDouble("scaleFactor").toFloat(),
                        params.getDouble("focusX").toFloat(),
                        params.getDouble("focusY").toFloat()
                    )
                }
                9 -> {
                    // stop leaves the player idle, so prepare must follow to play again from
                    // position 0.
                    if(player.isPlaying) {player.stop()}
                    player.seekTo(0)
                    player.setPlayWhenReady(true)
                    player.prepare()
                    seekedToStart = true
                }
            }
        }
        // Returning false leaves the touch unconsumed, so other handling of the event still runs.
        setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_UP && player.isPlaying && seekedToStart) {
                player.stop()
            }
            false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Keeps the screen awake only while the view is attached.
        keepScreenOn = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        keepScreenOn = false
        // Frees the player's decoders and resources once the view leaves the window.
        player.release()
    }

    fun setSrc(source: ReadableMap) {
        // The base URI is required, or the call throws. The hash is optional: null or "" streams
        // directly, and any other value tries the cached file first.
        val videoUri = source.getString(Params.BASE_VIDEO_URI.title)!!
        val hash = source.getString(Params.HASH.title)
        if(hash.isNullOrEmpty()) {
            loadVideo(videoUri)
        } else {
            downloadAndPlay(videoUri, hash)
        }
    }
}
