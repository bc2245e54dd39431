/*
 * A React Native view that shows a playlist of media items with a header for the current track,
 * and play, shuffle and repeat controls. In the init block it registers with the React host
 * lifecycle, sets up its own LifecycleRegistry, inflates the layout and fills the list. It then
 * hands its two observers to the MusicServiceConnection's playbackState and nowPlaying. Incoming
 * metadata with a nonzero duration is copied into a local LiveData that redraws the header once
 * the host has resumed. Closing slides the view out, removes it and runs the same teardown as a
 * host destroy.
 */
package com.selrovik.reactnative.audioplayer.react

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.selrovik.reactnative.audioplayer.R
import com.selrovik.reactnative.audioplayer.common.EMPTY_PLAYBACK_STATE
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.common.NOTHING_PLAYING
import com.selrovik.reactnative.audioplayer.databinding.PlaylistBinding
import com.selrovik.reactnative.audioplayer.media.MediaItemAdapter
import com.selrovik.reactnative.audioplayer.media.extensions.toUri
import com.selrovik.reactnative.audioplayer.models.MediaItem
import com.selrovik.reactnative.audioplayer.models.PlayerAction
import com.selrovik.reactnative.audioplayer.models.PlayerActionAttributes

/**
 * The shared currentProgress LiveData supplies the playback position for shuffle and repeat
 * events. The viewId and eventDispatcher are only passed on to the media controls.
 */
@SuppressLint("ViewConstructor")
internal class PlayListView constructor(
    context: Context,
    private val musicServiceConnection: MusicServiceConnection,
    val items: List<MediaItem>,
    private val currentProgress: MutableLiveData<Long>,
    private val viewId: Int,
    private val eventDispatcher: RCTEventEmitter,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr), LifecycleEventListener, LifecycleOwner {
    /**
     * The current track's length in milliseconds, set by bindMetadata and read when shuffle or
     * repeat events are built.
     */
    private var duration: Long = 0
    private lateinit var binding: PlaylistBinding
    private lateinit var lifecycleRegistry: LifecycleRegistry

    /**
     * The radius handed to ReactNativeAudioPlayerView.blur for the album-art background.
     */
    private val blurRadius = 5.0

    // Slides the view down by its own height and removes it from its parent afterwards.
    private fun animateOut() {
        // The view moves from its own position to one full height lower. fillAfter keeps it there
        // until it is removed, so it does not flash back into place.
        val animation = TranslateAnimation(0f, 0f, 0f, height.toFloat())
        animation.duration = animationDuration
        animation.fillAfter = true
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}

            // The host will no longer notify this view, so onHostDestroy is called directly to
            // reach DESTROYED and release the observers.
            override fun onAnimationEnd(p0: Animation?) {
                (parent as ViewGroup).removeView(this@PlayListView)
                (context as ThemedReactContext).removeLifecycleEventListener(this@PlayListView)
                onHostDestroy()
            }

            override fun onAnimationStart(p0: Animation?) {}
        })
        startAnimation(animation)
    }

    private val animationDuration = 500L
    private var playbackState = EMPTY_PLAYBACK_STATE
    /**
     * A null state falls back to EMPTY_PLAYBACK_STATE. The latest nowPlaying value, or
     * NOTHING_PLAYING, is read so the controls always get both inputs.
     */
    private val playbackStateObserver = object : Observer<PlaybackStateCompat> {
        override fun onChanged(compat: PlaybackStateCompat?) {
            playbackState = compat ?: EMPTY_PLAYBACK_STATE
            val metadata = musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING
            updateControls(playbackState, metadata)
        }
    }
    /**
     * Holds only metadata with a nonzero duration. It is the source for the header and for the
     * play button's media id.
     */
    private val mediaMetadata = MutableLiveData<MediaMetadataCompat>()
    /**
     * Reuses the last cached playbackState, so the play/pause icon stays consistent when only the
     * track changes.
     */
    private val mediaMetadataObserver = object : Observer<MediaMetadataCompat> {
        override fun onChanged(compat: MediaMetadataCompat) {
            updateControls(playbackState, compat)
        }
    }

    /**
     * This must run before setupBinding, because getLifecycle reads this lateinit registry when
     * the binding and LiveData observers attach. The registry starts in CREATED, so
     * lifecycle-bound observers get nothing until onHostResume.
     */
    private fun setupLifecycle() {
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.a(object : androidx.lifecycle.g_2 {
            override fun c(owner: LifecycleOwner, event: Lifecycle.Event) {
                // Input events still queued for this view are dropped when the host pauses.
                if (event == Lifecycle.Event.ON_PAUSE) {
                    cancelPendingInputEvents()
                }
            }
        })
    }

    /**
     * Tapping a list item plays that item's mediaId.
     */
    private val adapter =
        MediaItemAdapter { clickedItem -> musicServiceConnection.playMedia(clickedItem.mediaId, true) }

    private fun setupList() {
        val recycler = binding.list
        val context = recycler.context
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // If the drawable cannot be resolved, no divider decoration is added at all.
        val drawable = ContextCompat.getDrawable(recycler.context, R.drawable.horizontal_divider)
        if (drawable != null) {
            divider.setDrawable(drawable)
            recycler.addItemDecoration(divider)
        }
        recycler.layoutManager = LinearLayoutManager(binding.list.context)
        recycler.adapter = adapter
    }

    private val shuffleListener = object : ShuffleClickListener {
        override fun onShuffleClicked(shuffle: Boolean) {
            val map = Arguments.createMap()
            // Milliseconds are truncated to whole seconds, e.g. 215,700 ms becomes 215.
            map.putInt(PlayerActionAttributes.DURATION.title, (duration / 1000).toInt())
            map.putInt(PlayerActionAttributes.PLAYBACK.title, progress)
            map.putBoolean(PlayerActionAttributes.SHUFFLE.title, shuffle)
            binding.mediaControls
                .sendEvent(PlayerAction.SHUTTLE, map)
        }
    }
    private val repeatListener = object : RepeatClickListener {
        override fun onRepeatClicked(isLooping: Boolean, isLoopingTrack: Boolean) {
            val map = Arguments.createMap()
            map.putInt(PlayerActionAttributes.DURATION.title, (duration / 1000).toInt())
            map.putInt(PlayerActionAttributes.PLAYBACK.title, progress)
            map.putBoolean(PlayerActionAttributes.REPEAT.title, isLooping)
            map.putBoolean(PlayerActionAttributes.REPEAT_TRACK.title, isLoopingTrack)
            binding.mediaControls
                .sendEvent(PlayerAction.REPEAT, map)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order. This block must stay
     * after the adapter, listeners and observers it uses, or they would still be null here.
     */
    init {
        (context as ThemedReactContext).addLifecycleEventListener(this)
        setupLifecycle()
        // The binding must exist before the adapter is filled, because setupList attaches the
        // adapter to the RecyclerView.
        setupBinding()
        adapter.updateItems(items)
        // These same observer objects are passed to the calls in onHostDestroy.
        musicServiceConnection.playbackState.h(playbackStateObserver)
        musicServiceConnection.nowPlaying.h(mediaMetadataObserver)
    }

    private fun setupBinding() {
        // attachToParent is true, so the inflated layout becomes a child of this ConstraintLayout.
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.playlist,
            this,
            true
        )
        // Lets LiveData expressions in the layout follow this view's lifecycle.
        binding.lifecycleOwner = this
        binding.mediaControls.setMusicServiceConnection(musicServiceConnection)
        binding.closeButton.setOnClickListener { animateOut() }
        // Replays the track currently in the header. Nothing happens until metadata with a nonzero
        // duration has arrived.
        binding.mediaControls.getPlayButton().setOnClickListener {
            mediaMetadata.value?.let { metadata ->
                musicServiceConnection.playMedia(metadata.getString(METADATA_KEY_MEDIA_ID), true)
            }
        }
        binding.mediaControls.setRepeatClickListener(repeatListener)
        binding.mediaControls.setShuffleClickListener(shuffleListener)
        binding.mediaControls.setViewId(viewId)
        binding.mediaControls.setEventDispatcher(eventDispatcher)
        setupList()
        // Because this observer is tied to this view's lifecycle, bindMetadata only runs while the
        // host is resumed. It is detached automatically when the registry reaches DESTROYED.
        mediaMetadata.observe(this, object : Observer<MediaMetadataCompat> {
            override fun onChanged(t: MediaMetadataCompat) {
                bindMetadata(t)
            }
        })
    }

    private fun updateControls(
        compat: PlaybackStateCompat,
        metadata: MediaMetadataCompat
    ) {
        // Metadata with a zero duration is not forwarded, so the header keeps the last real track.
        if (metadata.getLong(METADATA_KEY_DURATION) != 0L) {
            mediaMetadata.k(metadata)
        }
        // The pause icon is shown when the compared state is STATE_PLAYING or STATE_BUFFERING, and
        // the play icon otherwise.
        binding.mediaControls.getPlayButton().setImageResource(
            if (compat.h() == PlaybackStateCompat.STATE_PLAYING || compat.h() == PlaybackStateCompat.STATE_BUFFERING) {
                R.drawable.ic_pause_circle_filled_white_48dp
            } else R.drawable.ic_play_circle_filled_white_48dp
        )
    }

    /**
     * This is valid only after setupLifecycle has run in the init block.
     */
    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    /**
     * This is reached either from the React host or from the end of animateOut. Either way, the
     * registry moves to DESTROYED and the two connection observers are passed back.
     */
    override fun onHostDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        musicServiceConnection.playbackState.l(playbackStateObserver)
        musicServiceConnection.nowPlaying.l(mediaMetadataObserver)
    }

    override fun onHostPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onHostResume() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    private fun bindMetadata(metadata: MediaMetadataCompat) {
        // When the art URI converts to Uri.EMPTY, the bundled default_art is shown and Glide is
        // skipped.
        if (metadata.getString(METADATA_KEY_ALBUM_ART_URI).toUri() == Uri.EMPTY) {
            binding.albumArt.setImageResource(R.drawable.default_art)
        } else {
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. Skipping the memory cache
            // keeps the decoded art out of Glide's in-memory store.
            val options = RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .f(com.bumptech.glide.load.engine.i.c)
                .skipMemoryCache(true)
            Glide.with(context)
                .load(metadata.getString(METADATA_KEY_ALBUM_ART_URI).toUri())
                .apply(options)
                .s0(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        p0: Drawable?,
                        p1: Any?,
                        p2: Target<Drawable>?,
                        p3: DataSource?,
                        p4: Boolean
                    ): Boolean {
                        // Use a blurred copy of the album art as the view background.
                        background = p0?.let { ReactNativeAudioPlayerView.blur(p0, blurRadius) }
                        // Returning false lets Glide go on and set the image into albumArt as
                        // usual.
                        return false
                    }

                    override fun onLoadFailed(
                        p0: GlideException?,
                        p1: Any?,
                        p2: Target<Drawable>?,
                        p3: Boolean
                    ): Boolean {
                        // Returning false leaves failure handling to Glide's normal path. The
                        // background is not changed.
                        return false
                    }
                })
                .into(binding.albumArt)
        }
        binding.title.text = metadata.getString(METADATA_KEY_TITLE)
        binding.subTitle.text = metadata.getString(METADATA_KEY_ARTIST)
        // This is stored in milliseconds and is divided by 1000 only when an event is sent.
        duration = metadata.getLong(METADATA_KEY_DURATION)
    }

    /**
     * Converts the shared progress from milliseconds to whole seconds, e.g. 61,500 becomes 61.
     */
    private val progress: Int
        get() = (currentProgress.value as Long / 1000).toInt()
}
