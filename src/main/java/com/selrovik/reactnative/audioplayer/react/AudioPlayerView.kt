/*
 * Shows a playlist with cover art and player controls as a React Native view backed by a
 * MusicServiceConnection. Playback state and now-playing metadata are observed forever from the
 * connection; each update sets the play/pause icon and, when the metadata has a nonzero duration,
 * passes it into metadataLiveData. That LiveData is observed with this view's own lifecycle to
 * refresh the cover, texts and stored duration. The React host's pause, resume and destroy
 * callbacks drive a LifecycleRegistry, so lifecycle-bound observers become active only once the
 * host resumes. Closing unregisters from the host, tears down the observers, then slides the view
 * out and detaches it.
 */
package com.selrovik.reactnative.audioplayer.react

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.selrovik.reactnative.audioplayer.R
import adapters.PlaylistAdapter
import defaults.MediaDefaults
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.PlayerAction
import com.selrovik.reactnative.audioplayer.models.PlayerActionAttributes
import playlist.PlaylistItem
import utils.parseUri
import com.selrovik.reactnative.audioplayer.databinding.AbstractPlaylistBinding

@SuppressLint("ViewConstructor")
internal class AudioPlayerView(
  context: Context,
  private val musicServiceConnection: MusicServiceConnection,
  val items: List<PlaylistItem>,
  private val currentProgress: MutableLiveData<Long>,
  private val viewId: Int,
  private val eventDispatcher: RCTEventEmitter,
  set: AttributeSet? = null,
  defStyle: Int = 0
) : ConstraintLayout(context, set, defStyle), LifecycleEventListener, LifecycleOwner {

  /**
   * Track length in milliseconds from the last metadata shown; shuffle and repeat events send it
   * in whole seconds, e.g. 215000 becomes 215.
   */
  private var duration: Long = 0
  /**
   * Blur radius handed to createGradientDrawable when the background is built from the cover.
   */
  private val blurRadius = 5.0
  private val animationDuration = 500L

  private lateinit var binding: AbstractPlaylistBinding

  private val lifecycleRegistry = LifecycleRegistry(this)
  /**
   * Latest state from the connection, kept so a metadata update can redraw the play button without
   * waiting for a new state.
   */
  private var playbackState = MediaDefaults.emptyPlaybackState()
  private val playbackStateObserver = Observer<PlaybackStateCompat> {
    onPlaybackStateChanged(it)
  }

  /**
   * Holds only metadata with a nonzero duration; it feeds the cover, texts and duration, and
   * supplies the media id the play button replays.
   */
  private val metadataLiveData = MutableLiveData<MediaMetadataCompat>()

  private val metadataObserver = Observer<MediaMetadataCompat> {
    onMetadataObserved(it)
  }

  private val adapter = PlaylistAdapter {
    onItemClick(it)
  }

  /**
   * Reports a shuffle toggle to React with the duration and current progress in seconds; the
   * action sent is PlayerAction.SHUTTLE.
   */
  private val shuffleListener = object : ShuffleClickListener {
    override fun onShuffleChanged(isShuffle: Boolean) {
      val config = Arguments.createMap().apply {
        putInt(PlayerActionAttributes.DURATION.title, (duration / 1000).toInt())
        putInt(PlayerActionAttributes.PLAYBACK.title, progress)
        putBoolean(PlayerActionAttributes.SHUFFLE.title, isShuffle)
      }
      binding.controls.sendActionEvent(PlayerAction.SHUTTLE, config)
    }
  }

  /**
   * Same payload as the shuffle event plus both repeat flags, sent as PlayerAction.REPEAT.
   */
  private val repeatListener = object : RepeatClickListener {
    override fun onRepeatChanged(isRepeat: Boolean, isRepeatTrack: Boolean) {
      val config = Arguments.createMap().apply {
        putInt(PlayerActionAttributes.DURATION.title, (duration / 1000).toInt())
        putInt(PlayerActionAttributes.PLAYBACK.title, progress)
        putBoolean(PlayerActionAttributes.REPEAT.title, isRepeat)
        putBoolean(PlayerActionAttributes.REPEAT_TRACK.title, isRepeatTrack)
      }
      binding.controls.sendActionEvent(PlayerAction.REPEAT, config)
    }
  }

  /**
   * The context must be a ThemedReactContext or the cast throws. The lifecycle reaches CREATED
   * before setupBinding registers the metadata observer.
   */
  init {
    (context as ThemedReactContext).addLifecycleEventListener(this)
    setupLifecycle()
    setupBinding()
    adapter.submitList(items)
    // These observers are not tied to this view's lifecycle. They receive updates until the view
    // is closed or onHostDestroy removes them.
    musicServiceConnection.playbackState.observeForever(playbackStateObserver)
    musicServiceConnection.nowPlaying.observeForever(metadataObserver)
  }

  /**
   * Slides the view down by its own height over 500 ms; fillAfter keeps it at the end position
   * until it is removed.
   */
  private fun animateOutAndRemove() {
    val animation = TranslateAnimation(0f, 0f, 0f, height.toFloat()).apply {
      duration = animationDuration
      fillAfter = true
    }
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(p0: Animation?) {}

      override fun onAnimationEnd(p0: Animation?) {
        // Removal is skipped when the view has already been detached.
        if (parent != null) {
          (parent as ViewGroup).removeView(this@AudioPlayerView)
        }
      }

      override fun onAnimationRepeat(p0: Animation?) {}
    })
    this.startAnimation(animation)
  }

  private fun setupLifecycle() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    // On pause, input events already queued for this view, such as posted clicks, are cancelled so
    // they do not run while the host is in the background.
    lifecycleRegistry.addObserver(LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_PAUSE -> {
          cancelPendingInputEvents()
        }
        else -> {

        }
      }
    })
  }

  private fun setupRecyclerView() {
    with(binding.playlistView) {
      val dividerItemDecoration =
        DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
      // The divider is added only if the drawable resolves; otherwise the list has no separators.
      ContextCompat.getDrawable(
        context,
        R.drawable.divider
      )?.let { drawable ->
        dividerItemDecoration.setDrawable(
          drawable
        )
        addItemDecoration(dividerItemDecoration)
      }

      layoutManager = LinearLayoutManager(context)
      adapter = this@AudioPlayerView.adapter
    }
  }

  private fun setupBinding() {
    // Inflates the layout directly into this view, since attachToParent is true.
    binding = DataBindingUtil.inflate(
      LayoutInflater.from(context),
      R.layout.abstract_playlist,
      this,
      true
    )
    // Lets LiveData used in the layout's binding expressions update with this view's lifecycle.
    binding.lifecycleOwner = this
    binding.controls.musicServiceConnection = musicServiceConnection
    binding.closeButton.setOnClickListener(this::onCloseClick)
    binding.controls.playButton.setOnClickListener(this::onPlayClick)
    binding.controls.repeatClickListener = repeatListener
    binding.controls.shuffleClickListener = shuffleListener
    binding.controls.viewId = viewId
    binding.controls.eventDispatcher = eventDispatcher
    setupRecyclerView()
    // Bound to this view's lifecycle, so updates arrive only while it is at least STARTED, i.e.
    // after onHostResume, and the observer is dropped on ON_DESTROY.
    metadataLiveData.observe(this, this::onMetadataChanged)
  }

  private fun onCloseClick(view: View) {
    (context as ThemedReactContext).removeLifecycleEventListener(this)
    // Reuses the host teardown: moves the lifecycle to DESTROYED and removes both forever
    // observers before the view animates away.
    onHostDestroy()
    animateOutAndRemove()
  }

  private fun onPlayClick(view: View) {
    // Replays the track last shown; does nothing until metadata with a duration has arrived, and
    // the !! throws if that metadata has no media id.
    metadataLiveData.value?.let {
      musicServiceConnection.play(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)!!, true)
    }
  }

  private fun onMetadataChanged(metadata: MediaMetadataCompat) {
    updateMetadata(metadata)
  }

  private fun onItemClick(clickedItem: PlaylistItem) {
    musicServiceConnection.play(clickedItem.mediaId, true)
  }

  private fun onMetadataObserved(metadata: MediaMetadataCompat) {
    updatePlayState(playbackState, metadata)
  }

  private fun onPlaybackStateChanged(state: PlaybackStateCompat) {
    playbackState = state
    // When nothing is playing yet, MediaDefaults supplies the metadata so the play icon still
    // follows the state.
    val metadata = musicServiceConnection.nowPlaying.value ?: MediaDefaults.emptyMetadata()
    updatePlayState(state, metadata)
  }


  /**
   * Current position in whole seconds, e.g. 61500 ms gives 61; currentProgress must hold a value
   * whenever a shuffle or repeat event is sent.
   */
  private val progress get() = (currentProgress.value!! / 1000).toInt()

  private fun updatePlayState(state: PlaybackStateCompat, metadata: MediaMetadataCompat) {
    // getLong returns 0 when the duration key is missing, so such metadata is not published and
    // the previous track's info stays on screen.
    if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != 0L) {
      metadataLiveData.value = metadata
    }
    binding.controls.playButton.setImageResource(
      if (state.state == PlaybackStateCompat.STATE_BUFFERING || state.state == PlaybackStateCompat.STATE_PLAYING) {
        R.drawable.ic_pause
      } else {
        R.drawable.ic_play
      }
    )
  }

  private fun updateMetadata(metadataCompat: MediaMetadataCompat) {
    // Without an art URI the default cover is shown and the view background is left unchanged.
    if (metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
        .parseUri() == Uri.EMPTY
    ) {
      binding.coverImage.setImageResource(R.drawable.default_cover)
    } else {
      // RGB_565 uses two bytes per pixel instead of four; the decoded image is cached on disk but
      // kept out of the memory cache.
      val options = RequestOptions().apply {
        format(DecodeFormat.PREFER_RGB_565)
        diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        skipMemoryCache(true)
      }
      Glide.with(context)
        .load(metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).parseUri())
        .apply(options)
        .listener(object : RequestListener<Drawable> {
          override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
          ): Boolean {
            // Builds the view background from the loaded cover; returning false lets Glide still
            // place the image into coverImage.
            background = resource?.let {
              ReactNativeAudioPlayerView.createGradientDrawable(it, blurRadius)
            }
            return false
          }

          // Returning false leaves failure handling to Glide; the background keeps its previous
          // value.
          override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
          ) = false
        })
        .into(binding.coverImage)
    }

    with(binding) {
      countText.text = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
      titleText.text = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
      // Kept in milliseconds; the shuffle and repeat listeners convert it to seconds.
      duration = metadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
    }
  }

  override val lifecycle: Lifecycle
    get() = lifecycleRegistry

  /**
   * Called by the host and by onCloseClick. ON_DESTROY also removes the lifecycle-bound
   * metadataLiveData observer, while the two forever observers must be removed explicitly here.
   */
  override fun onHostDestroy() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    musicServiceConnection.playbackState.removeObserver(this.playbackStateObserver)
    musicServiceConnection.nowPlaying.removeObserver(this.metadataObserver)
  }

  override fun onHostPause() {
    // Moves to STARTED, which fires the ON_PAUSE handler that cancels pending input events.
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  }

  override fun onHostResume() {
    with((context as ThemedReactContext)) {
      val activity = this.currentActivity
      // The lifecycle moves to RESUMED only while the current activity is alive; an
      // IllegalStateException from the registry during this transition is swallowed.
      if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
        try {
          lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        } catch (ise: IllegalStateException) {
          // ignored
        }
      }
    }
  }
}
