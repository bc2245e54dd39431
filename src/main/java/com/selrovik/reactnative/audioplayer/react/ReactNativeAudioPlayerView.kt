/*
 * Native React Native view that shows one audio track (art, text, times, seek bar) and forwards
 * user input to a MusicServiceConnection and to JavaScript. Playback state, metadata, errors and
 * seekability arrive through forever-observers on the connection. update() filters them into
 * metadataLiveData, while a 100 ms polling coroutine extrapolates the position into
 * positionLiveData; observers bound to this view's lifecycle render both. Seek, repeat, shuffle,
 * playlist and close each send a PlayerAction through binding.controls, and close and errors also
 * emit PlayerEvent events. React host callbacks drive a private LifecycleRegistry, and window
 * attach and detach start and stop observation and polling.
 */
package com.selrovik.reactnative.audioplayer.react

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.palette.graphics.Palette
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.selrovik.reactnative.audioplayer.R
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.PlayerAction
import com.selrovik.reactnative.audioplayer.models.PlayerActionAttributes
import com.selrovik.reactnative.audioplayer.models.PlayerEvent
import defaults.MediaDefaults
import utils.parseUri
import com.selrovik.reactnative.audioplayer.databinding.AbstractPlayerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.floor

/**
 * Must be built with a ThemedReactContext: the emitter and init cast the context, and any other
 * Context throws ClassCastException. connectObservers loads the playlist only once
 * setPlaylistItems has set mediaId.
 */
class ReactNativeAudioPlayerView
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), LifecycleEventListener, LifecycleOwner {

    // True from the start of a seek-bar drag until seekReleaseDelayMs after it ends; while set,
    // onPositionChanged leaves the seek bar and the time in titleText untouched.
    private var seeking = false
    // Every transport command and every observed LiveData in this view goes through this
    // connection.
    private val musicConnection = MusicServiceConnection.getOrCreate(context)
    // Starts at CREATED in observeLifecycle and follows the React host callbacks; the binding and
    // the two LiveData observers from initView are bound to it.
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
    private val eventEmitter: RCTEventEmitter =
        (context as ReactContext).getJSModule(RCTEventEmitter::class.java)
    // Delays in ms: resetDelayMs before zeroing the position after a stop, loopDelayMs between
    // retries in loadData, seekReleaseDelayMs holding seeking after a drag, pollIntervalMs between
    // position ticks.
    private val resetDelayMs = 1000L
    private val loopDelayMs = 300L
    private val seekReleaseDelayMs = 100L
    private val pollIntervalMs = 100L
    // Passed to darkenChannel as factor: every channel is multiplied by 1 - 5 = -4 and clamped to
    // 0, so the gradient always ends in black.
    private val shadeFactor = 5.0
    private lateinit var binding: AbstractPlayerBinding

    // Re-launches itself every pollIntervalMs on the main thread until polling is set to false.
    private fun checkPlaybackPosition() {
        CoroutineScope(Dispatchers.Main).launch {

            // While playing, the position is extrapolated: position 10,000 ms, last update 2,000
            // ms ago and speed 1.0 give 12,000 ms. Any other state reports the stored position
            // unchanged.
            val currentPosition = playbackState.let { state ->
                if (state.state == PlaybackState.STATE_PLAYING) {
                    val timeDifference = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
                    (state.position + timeDifference * state.playbackSpeed).toLong()
                } else {
                    state.position
                }
            }


            // Writes only on change, so identical ticks cause no redraw. Stopped states are
            // skipped, so the 0 written by resetProgress is not replaced by a stale position.
            if (positionLiveData.value == null || positionLiveData.value != currentPosition) {
                if ((playbackState.playbackState as PlaybackState).state != PlaybackState.STATE_STOPPED) {
                    positionLiveData.value = currentPosition
                }
            }

            delay(pollIntervalMs)

            // Each tick launches a fresh coroutine instead of looping in place. Clearing polling
            // ends the chain at the next tick, and clearing pollStarted lets startObserving begin
            // a new chain.
            if (polling) {
                checkPlaybackPosition()
            } else {
                pollStarted = false
            }
        }
    }

    // Reaching CREATED lets initView register lifecycle-bound observers; they only receive values
    // once onHostResume raises the registry to an active state. On each ON_PAUSE,
    // cancelPendingInputEvents drops queued click and long-press callbacks on this view.
    private fun observeLifecycle() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) {
                    cancelPendingInputEvents()
                }
            }
        )

    }

    // Inflates the layout into this view and wires all listeners. binding is lateinit, so this
    // must run before anything else touches binding.
    private fun initView() {
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.rn_audio_player_view, this, true
        )
        // Lets data-binding expressions in the layout observe LiveData against this view's
        // registry.
        binding.lifecycleOwner = this

        binding.controls.musicServiceConnection = musicConnection
        binding.controls.playButton.setOnClickListener { onPlayClick(it) }

        val title = binding.titleText
        val duration = binding.durationText
        val seekBar = binding.seekBar

        // Shows a long-format 0 until metadata arrives. titleText later receives the track
        // duration and, during playback, the remaining time.
        title.text = formatTime(context, 0, true)
        metadataLiveData.observe(this) { metadata ->
            onMetadataChanged(metadata)
        }

        duration.text = formatTime(duration.context, 0)
        seekBar.progress = 0

        positionLiveData.observe(this) { position ->
            onPositionChanged(duration, seekBar, position)
        }


        seekBar.setOnSeekBarChangeListener(seekBarListener)
        binding.controls.playlistClickListener = playlistClickListener
        binding.controls.repeatClickListener = repeatClickListener
        binding.controls.shuffleClickListener = shuffleClickListener
        // binding.playButton is wired to close; the play control is binding.controls.playButton.
        binding.playButton.setOnClickListener { onCloseClick(it) }
    }

    private val playbackObserver = Observer<PlaybackStateCompat> { onPlaybackStateChanged(it) }

    private val metadataObserver = Observer<MediaMetadataCompat> { onMetadataObserved(it) }

    private val errorObserver = Observer<String>{ onErrorReceived(it) }

    private val seekEnabledObserver = Observer<Boolean> { onSeekEnabledChanged(it) }

    // Plays the media id of the last accepted metadata. Nothing happens until update has stored
    // metadata with a non-zero duration, and the !! throws if that metadata has no media id.
    private fun onPlayClick(view: View) {
                metadataLiveData.value?.let {
                    musicConnection.play(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)!!,true)
                }
    }

    private fun onMetadataChanged(metadata: MediaMetadataCompat) {
        bindMetadata(metadata)
    }

    // progressLiveData mirrors every position for getProgress and the playlist view. Seek-bar
    // units are 100 ms, so 65,400 ms gives progress 654. With a 240,000 ms track the remaining
    // time is 174,600 ms, shown as 2 min 54 s.
    private fun onPositionChanged(duration: TextView, seekBar: SeekBar, position: Long) {
        progressLiveData.value = position
        duration.text = formatTime(context, position)

        if (!seeking) {
            seekBar.progress = (position / 100).toInt()
            val title = binding.titleText
            title.text = formatTime(context, durationMs - position, true)
        }
    }

    private val playlistClickListener = OnClickListener { view -> onPlaylistClick(context,view) }

    // Repeat and shuffle both report the new toggle state together with duration and current
    // progress, each in whole seconds.
    private val repeatClickListener = object : RepeatClickListener {
        override fun onRepeatChanged(repeatEnabled: Boolean, repeatTrack: Boolean) {
            val params = Arguments.createMap().apply {
                putInt(PlayerActionAttributes.DURATION.title, getDuration())
                putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
                putBoolean(PlayerActionAttributes.REPEAT.title, repeatEnabled)
                putBoolean(PlayerActionAttributes.REPEAT_TRACK.title, repeatTrack)
            }

            binding.controls.sendActionEvent(PlayerAction.REPEAT, params)

        }
    }

    private val shuffleClickListener = object : ShuffleClickListener {
        override fun onShuffleChanged(shuffleEnabled: Boolean) {
            val params = Arguments.createMap().apply {
                putInt(PlayerActionAttributes.DURATION.title, getDuration())
                putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
                putBoolean(PlayerActionAttributes.SHUFFLE.title, shuffleEnabled)
            }
            binding.controls.sendActionEvent(PlayerAction.SHUTTLE, params)
        }
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            seeking = true
        }

        // The bar counts 100 ms steps, so progress 654 seeks to 65,400 ms and reports NEW_PLAYBACK
        // as 654 / 10 = 65 s. INIT_PLAYBACK is the position before the seek, in seconds.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val progress = seekBar.progress
            val params = Arguments.createMap().apply {
                putInt(PlayerActionAttributes.DURATION.title, getDuration())
                putInt(PlayerActionAttributes.INIT_PLAYBACK.title, getProgress())
                putInt(PlayerActionAttributes.NEW_PLAYBACK.title, progress / 10)
            }
            binding.controls.sendActionEvent(PlayerAction.SEEK, params)

            val transportControls = musicConnection.getTransportControls()
            transportControls.seekTo(progress * 100L)
            // seeking stays true for seekReleaseDelayMs after seekTo is sent, so ticks in that window do
            // not move the thumb.
            CoroutineScope(Dispatchers.Main).launch {
                delay(seekReleaseDelayMs)
                seeking = false
            }
        }
    }

    // Reports the close to the controls as an action, then emits ON_CLOSE to JavaScript with this
    // view's id as target and an empty payload.
    private fun onCloseClick(view: View) {
        val params = Arguments.createMap().apply {
            putInt(PlayerActionAttributes.DURATION.title, getDuration())
            putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
        }

        binding.controls.sendActionEvent(PlayerAction.PLAYER_CLOSED, params)
        val event = PlayerEvent.ON_CLOSE.title
        eventEmitter.receiveEvent(this.id, event, Arguments.createMap())
    }

    // Last state received from the connection, starting from the default empty state;
    // onMetadataObserved reuses it when only metadata changes.
    private var playbackState: PlaybackStateCompat = MediaDefaults.emptyPlaybackState()
    // Holds only metadata with a non-zero duration, as filtered by update; its observer rebinds
    // every track field.
    private val metadataLiveData: MutableLiveData<MediaMetadataCompat> = MutableLiveData()
    // Starts at 0 so the position observer has a value to render as soon as the lifecycle becomes
    // active.
    private val positionLiveData: MutableLiveData<Long> = MutableLiveData<Long>().apply {
        value = 0
    }
    // Track length from the last bound metadata. It stays 0 until then, which makes getDuration
    // report 0.
    private var durationMs: Long = 0

    // Has no initial value, so getProgress requires onPositionChanged to have run at least once,
    // or its !! throws.
    private val progressLiveData: MutableLiveData<Long> = MutableLiveData()

    // Sends the UPDATE command on the IO dispatcher with a callback that plays mediaId. If
    // sendCommand returns false, it waits loopDelayMs and retries until an attempt returns true.
    private fun loadData(mediaId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val success =
                musicConnection.sendCommand("com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", null) { c, b ->
                    sendUpdateCommand(mediaId, c, b)
                }
            if (success) {
                return@launch
            }
            delay(loopDelayMs)
            while (true) {
                val innerSuccess = musicConnection.sendCommand("com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", null) { c, b ->
                    sendUpdateCommandLoop(mediaId, c, b)
                }
                if (innerSuccess) {
                    break
                }
                delay(loopDelayMs)
            }
        }
    }

    private fun sendUpdateCommand(mediaID: String, c: Int, b: Bundle?) {
        musicConnection.play(mediaID)
    }

    private fun sendUpdateCommandLoop(mediaID: String, c: Int, b: Bundle?) {
        musicConnection.play(mediaID)
    }

    private fun onMetadataObserved(metadata: MediaMetadataCompat) {
        update(playbackState, metadata)
    }

    // Stores the state first, so later metadata-only updates use it. It is then paired with the
    // connection's current metadata, or the empty default when none is set.
    private fun onPlaybackStateChanged(state: PlaybackStateCompat) {
        playbackState = state

        val metadata = musicConnection.nowPlaying.value

        update(state, metadata ?: MediaDefaults.emptyMetadata())
    }

    // An empty code counts as no error. Any other code stops playback and sends ON_ERROR with the
    // code under "code".
    private fun onErrorReceived(errorCode: String) {
        if (errorCode.isNotEmpty()) {
            musicConnection.getTransportControls().stop()

            val event = PlayerEvent.ON_ERROR.title
            val params = Arguments.createMap().apply {
                putString("code", errorCode)
            }
            eventEmitter.receiveEvent(this.id, event, params)
        }
    }

    // Reports PLAYLIST_OPEN with the item count and progress, then adds an AudioPlayerView child
    // that shares this view's connection, progressLiveData, id and emitter. The per-frame layout
    // pass then sizes that child.
    private fun onPlaylistClick(context: Context, view: View) {
        val playlist = ReactNativeAudioPlayerModule.getItems()
        val params = Arguments.createMap().apply {
            putInt(PlayerActionAttributes.COUNT.title, playlist.size)
            putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
        }

        binding.controls.sendActionEvent(PlayerAction.PLAYLIST_OPEN, params)
        val newView = AudioPlayerView(
            context,
            musicConnection,
            playlist,
            progressLiveData,
            this.id,
            eventEmitter
        )
        addView(newView)
        forceChildLayout()
    }

    // When seeking is unavailable the bar is disabled and its thumb fully transparent. mutate()
    // gives this bar its own drawable state, so the alpha change does not reach other users of the
    // same thumb drawable.
    private fun onSeekEnabledChanged(enabled: Boolean) {
        val seekBar = binding.seekBar
        seekBar.isEnabled = enabled
        seekBar.thumb.mutate().apply {
            alpha = if (enabled) {
                255
            } else {
                0
            }
        }

    }

    // Whole seconds, truncated: 185,999 ms gives 185.
    private fun getDuration(): Int {
        return (durationMs / 1000).toInt()
    }

    // Whole seconds of the last position, truncated the same way as getDuration.
    private fun getProgress(): Int {
        return (progressLiveData.value!! / 1000).toInt()
    }

    // Measures and lays out every child again on each frame
    private fun forceChildLayout() {
        requestLayout()
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    // Each child gets exactly this view's measured size and is placed at the
                    // top-left corner, regardless of the constraints in the layout.
                    child.measure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    )
                    child.layout(0, 0, child.measuredWidth, child.measuredHeight)
                }

                viewTreeObserver.dispatchOnGlobalLayout()
                // Reposting the same callback runs the pass again on the next frame; nothing in
                // this class removes it.
                Choreographer.getInstance().postFrameCallback(this)
            }
        })
    }






    // Negative times show time_unknown. longFormat selects the _long formats. For example,
    // 3725000 ms gives 3725 s, which is 1 h 2 min 5 s; hours are used only when above 0.
    private fun formatTime(context: Context, timeMs: Long, longFormat: Boolean = false): String {
        // Truncates to whole seconds, so 1,999 ms counts as 1 s.
        val totalSeconds: Int = floor(timeMs / 1E3).toInt()
        val seconds: Int = totalSeconds % 60
        val minutes: Int = totalSeconds / 60 % 60
        val hours: Int = totalSeconds / 3600
        // The negative check comes after the arithmetic, so a negative time never reaches the
        // format strings.
        return if (timeMs < 0) {
            context.getString(R.string.time_unknown)
        } else {
            if (longFormat) {
                if (hours > 0) {
                    context.getString(R.string.time_h_m_s_long).format(hours, minutes, seconds)
                } else {
                    context.getString(R.string.time_m_s_long).format(minutes, seconds)
                }
            } else {
                if (hours > 0) {
                    context.getString(R.string.time_h_m_s).format(hours, minutes, seconds)
                } else {
                    context.getString(R.string.time_m_s).format(minutes, seconds)
                }
            }
        }
    }

    // Metadata with a zero duration is dropped, so the bound track stays on screen. The button
    // shows pause while playing or buffering and play otherwise. Every stopped update posts its
    // own resetProgress after resetDelayMs.
    private fun update(state: PlaybackStateCompat, metadata: MediaMetadataCompat) {
        if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != 0L) {
            metadataLiveData.value = metadata
        }
        binding.controls.playButton.setImageResource(
            if (state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_BUFFERING) {
                R.drawable.ic_pause
            } else {
                R.drawable.ic_play
            }
        )

        if ((state.playbackState as PlaybackState).state == PlaybackState.STATE_STOPPED) {
            Handler(context.mainLooper).postDelayed(
                { resetProgress() },
                resetDelayMs
            )
        }
    }

    private fun resetProgress() {
        positionLiveData.value = 0
    }

    // Uses the placeholder when the art URI parses to Uri.EMPTY. Otherwise Glide decodes as
    // RGB_565, caches only the transformed resource on disk and skips the memory cache. A ready
    // image also sets the view background to a gradient, or to null when no bitmap could be taken
    // from it.
    private fun bindMetadata(metadata: MediaMetadataCompat) {
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).parseUri() == Uri.EMPTY) {
            binding.albumArt.setImageResource(R.drawable.ic_album_placeholder)
        } else {
            Glide.with(context)
                .load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).parseUri())
                .apply(
                    RequestOptions()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .skipMemoryCache(true)
                )
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        background = resource?.let { createGradientDrawable(it, shadeFactor) }
                        return false // Trả về false để Glide tiếp tục tiến hành với việc hiển thị ảnh
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves failure handling to Glide, and the background
                        // keeps its previous value.
                        return false
                    }
                })
                .into(binding.albumArt)

        }

        // totalTimeText receives the title and currentTimeText the artist.
        binding.totalTimeText.text =
            metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        binding.currentTimeText.text =
            metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)

        // durationMs, titleText and the seek-bar maximum all come from the same duration. The
        // maximum uses 100 ms steps, so 240,000 ms gives 2,400.
        durationMs = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)

        binding.titleText.text =
            formatTime(context, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION), true)
        binding.seekBar.max = (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 100).toInt()
    }

    // observeForever ignores this view's lifecycle. These observers stay attached until the view
    // leaves the window or onHostDestroy removes them.
    fun connectObservers() {
        // Records that this method has run, so onAttachedToWindow restarts observation after a
        // detach.
        observersConnected = true
        startObserving()
        // Loads only if setPlaylistItems has already set mediaId; a later setPlaylistItems call
        // does not start loading by itself.
        if (::mediaId.isInitialized) loadData(mediaId)
        binding.controls.viewId = this.id
        binding.controls.eventDispatcher = eventEmitter
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    // Cleared by stopObserving and set again on reattach; the poll reads it after each delay.
    private var polling: Boolean = true

    // True while a poll chain runs, so startObserving cannot start a second one. After a detach
    // and reattach within one interval, the old chain sees polling true again and keeps running.
    private var pollStarted = false

    private var observersConnected = false

    private lateinit var mediaId : String

    // Kotlin runs initializers and init blocks top to bottom. This block sits below every property
    // that observeLifecycle, initView and the listeners need; placed above them, it would find
    // them uninitialized.
    init {
        (context as ThemedReactContext).addLifecycleEventListener(this)
        observeLifecycle()
        initView()
    }

    // Stores the id for connectObservers and passes the items to the module, whose getItems
    // supplies the playlist in onPlaylistClick.
    fun setPlaylistItems(fileId: String, items: ReadableArray) {
        mediaId = fileId
        ReactNativeAudioPlayerModule.updateItems(items.toArrayList())
    }

    // Stops playback and removes the host listener and all four forever-observers; the poll ends
    // at its next tick.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        musicConnection.getTransportControls().stop()
        (context as ThemedReactContext).removeLifecycleEventListener(this)
        stopObserving()
    }

    // Re-registers for host callbacks; observation restarts only if connectObservers has run.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as ThemedReactContext).addLifecycleEventListener(this)
        if (observersConnected) {
            polling = true
            startObserving()
        }
    }

    // observeForever ignores lifecycle, so each start needs a matching stopObserving. Adding the
    // same observer instance again has no further effect, so repeated calls do not duplicate
    // callbacks.
    private fun startObserving() {
        musicConnection.playbackState.observeForever(playbackObserver)
        musicConnection.nowPlaying.observeForever(metadataObserver)
        musicConnection.error.observeForever(errorObserver)
        musicConnection.seekable.observeForever(seekEnabledObserver)

        if (!pollStarted) {
            pollStarted = true
            checkPlaybackPosition()
        }
    }

    private fun stopObserving() {
        musicConnection.playbackState.removeObserver(playbackObserver)
        musicConnection.nowPlaying.removeObserver(metadataObserver)
        musicConnection.error.removeObserver(errorObserver)
        musicConnection.seekable.removeObserver(seekEnabledObserver)
        polling = false
    }

    // ON_DESTROY makes LiveData drop the two lifecycle-bound observers from initView;
    // stopObserving removes the forever ones.
    override fun onHostDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)

        stopObserving()
    }

    override fun onHostPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    // IllegalStateException from the registry is swallowed, so a rejected resume leaves the
    // lifecycle where it was.
    override fun onHostResume() {
        try {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        } catch (_: IllegalStateException) {}
    }

    companion object {

        /**
         * Scales each RGB channel by 1 - factor and keeps the original alpha; any factor of 1 or
         * more turns every channel to 0.
         */
        private fun darkenColor(color: Int, factor: Double): Int {
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)

            val darkenedRed = darkenChannel(red, factor)
            val darkenedGreen = darkenChannel(green, factor)
            val darkenedBlue = darkenChannel(blue, factor)

            return Color.argb(Color.alpha(color), darkenedRed, darkenedGreen, darkenedBlue)
        }

        private fun darkenChannel(channel: Int, factor: Double): Int {
            return (channel * (1 - factor)).coerceAtLeast(0.0).toInt()
        }

        /**
         * Sorts swatches by population, largest first, and returns the first; with no swatches the
         * result is transparent.
         */
        private fun findDominantColor(bitmap: Bitmap): Int {
            val palette = Palette.from(bitmap).generate()
            val swatches = palette.swatches.toMutableList()

            swatches.sortWith { swatch1, swatch2 -> compareSwatches(swatch1, swatch2) }

            val dominantColor = if (swatches.size > 0) {
                swatches[0].rgb
            } else {
                Color.TRANSPARENT
            }

            return dominantColor
        }

        /**
         * Gives descending order: populations 500 and 300 yield 300 - 500 = -200, so the 500
         * swatch sorts first.
         */
        private fun compareSwatches(swatch1: Palette.Swatch, swatch2: Palette.Swatch): Int {
            val population1 = swatch1.population
            val population2 = swatch2.population
            return population2 - population1
        }

        /**
         * Takes the bitmap of a BitmapDrawable or a GIF's first frame. Any other drawable yields
         * null, which bindMetadata assigns as the background.
         */
        fun createGradientDrawable(
            drawable: Drawable,
            shadeFactor: Double
        ): Drawable? {
            val bitmap = when (drawable) {
                is BitmapDrawable -> drawable.bitmap
                is GifDrawable -> drawable.firstFrame
                else -> null
            } ?: return null
            val dominantColor = findDominantColor(bitmap)
            // A white dominant color gives a plain black background instead of a gradient.
            if (dominantColor == Color.WHITE) {
                return ColorDrawable(Color.BLACK)
            }

            // The end color keeps the dominant color's alpha; with this view's shadeFactor of 5.0
            // its RGB is 0.
            val gradientEndColor = darkenColor(dominantColor, shadeFactor)

            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(dominantColor,  gradientEndColor)
            )
        }
    }
}
