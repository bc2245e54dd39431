/*
 * A React Native media control bar that drives a MusicServiceConnection's transport controls and
 * reports client actions back to JavaScript. The view is its own LifecycleOwner. Attaching it to a
 * window moves its registry to STARTED and wires the buttons, so the repeat and shuffle icons
 * follow the connection's LiveData. Detaching moves it to DESTROYED, which ends those
 * observations. musicServiceConnection, eventDispatcher and viewId must be assigned before the
 * view is attached. Skip clicks then emit an ON_CLIENT_ACTION event through sendActionEvent.
 */
package com.selrovik.reactnative.audioplayer.react

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.selrovik.reactnative.audioplayer.databinding.AbstractControlsBinding
import com.selrovik.reactnative.audioplayer.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.PlayerAction
import com.selrovik.reactnative.audioplayer.models.PlayerActionAttributes
import com.selrovik.reactnative.audioplayer.models.PlayerEvent

class MediaControls @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), LifecycleOwner {


    /**
     * Assigned once in the constructor by inflateBinding, and every button lookup goes through it.
     */
    private lateinit var binding: AbstractControlsBinding
    /**
     * Must be set before attachment. If it is still unset, onAttachedToWindow stops at its first
     * access, and the shuffle and repeat buttons stay unbound.
     */
    lateinit var musicServiceConnection: MusicServiceConnection
    var playlistClickListener: OnClickListener? = null
    var shuffleClickListener: ShuffleClickListener? = null
    var repeatClickListener: RepeatClickListener? = null
    /**
     * React tag used as the target of every event sent by sendActionEvent. It stays 0 until the
     * owner assigns it.
     */
    var viewId: Int = 0
    lateinit var eventDispatcher: RCTEventEmitter

    /**
     * Starts in INITIALIZED, so LiveData observers added with this owner get no values until
     * onAttachedToWindow moves it to STARTED.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)


    init {
        registerLifecycleObserver()
        inflateBinding()
    }


    private fun registerLifecycleObserver() {
        lifecycleRegistry.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> cancelPendingInputEvents()
                else -> {}
            }
        })
    }

    private fun bindRepeatButton() {
        // Only this observer sets the icon, so a click does not change it directly. The icon
        // changes once the service reports the new mode, and unknown values show the off icon.
        musicServiceConnection.repeatMode.observe(this) { repeatMode ->
            val iconRes = when (repeatMode) {
                PlaybackStateCompat.REPEAT_MODE_ONE -> R.drawable.repeat_one
                PlaybackStateCompat.REPEAT_MODE_ALL -> R.drawable.repeat_all
                PlaybackStateCompat.REPEAT_MODE_NONE -> R.drawable.repeat_off
                else -> R.drawable.repeat_off
            }
            binding.fifthButton.setImageResource(iconRes)

        }
        binding.fifthButton.setOnClickListener {
            val mode = musicServiceConnection.repeatMode.value

            // Cycles NONE to ALL, ALL to ONE, and ONE back to NONE. A null value, seen before the
            // service reports anything, falls to the else branch and yields NONE.
            val newMode = when (mode) {
                PlaybackStateCompat.REPEAT_MODE_NONE -> PlaybackStateCompat.REPEAT_MODE_ALL
                PlaybackStateCompat.REPEAT_MODE_ALL -> PlaybackStateCompat.REPEAT_MODE_ONE
                PlaybackStateCompat.REPEAT_MODE_ONE -> PlaybackStateCompat.REPEAT_MODE_NONE
                else -> PlaybackStateCompat.REPEAT_MODE_NONE
            }
            musicServiceConnection.getTransportControls().setRepeatMode(newMode)


            // For example, going from ALL to ONE reports repeatEnabled true and one true, and
            // going from ONE to NONE reports false and false.
            repeatClickListener?.onRepeatChanged(
                newMode != PlaybackStateCompat.REPEAT_MODE_NONE,
                newMode == PlaybackStateCompat.REPEAT_MODE_ONE
            )
        }
    }

    private fun bindShuffleButton() {
        // Like the repeat icon, this icon follows the reported shuffle mode rather than the click,
        // and any mode other than ALL shows the off icon.
        musicServiceConnection.shuffleMode.observe(this) { shuffleMode ->
            val iconRes = when (shuffleMode) {
                PlaybackStateCompat.SHUFFLE_MODE_ALL -> R.drawable.shuffle_on
                PlaybackStateCompat.SHUFFLE_MODE_NONE -> R.drawable.shuffle_off
                else -> R.drawable.shuffle_off
            }
            binding.sixthButton.setImageResource(iconRes)

        }
        binding.sixthButton.setOnClickListener {
            val shuffle = musicServiceConnection.shuffleMode.value

            // Toggles between ALL and NONE. Null or any other mode becomes ALL, so a click before
            // any state is reported turns shuffle on.
            val newMode = when (shuffle) {
                PlaybackStateCompat.SHUFFLE_MODE_ALL -> PlaybackStateCompat.SHUFFLE_MODE_NONE
                PlaybackStateCompat.SHUFFLE_MODE_NONE -> PlaybackStateCompat.SHUFFLE_MODE_ALL
                else -> PlaybackStateCompat.SHUFFLE_MODE_ALL
            }
            musicServiceConnection.getTransportControls().setShuffleMode(newMode)

            shuffleClickListener?.onShuffleChanged(
                newMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
            )

        }
    }

    /**
     * Instantiates [AbstractControlsBinding] and attaches it to the [MediaControls].
     * Should be called in the constructor.
     */
    private fun inflateBinding() {
        // Passing true for attachToParent adds the inflated layout as a child of this view, so no
        // separate addView is needed.
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.media_controls,
            this,
            true
        )
    }

    /**
     * Click handlers for the control buttons: Skip next/previous.
     */
    private fun onSkipNextClick(_v: View) {
        // Only the JS event carries the direction: NEXT is true here and false for previous, both
        // under the SKIP code.
        musicServiceConnection.getTransportControls().skipToNext()
        val bundle = Arguments.createMap().apply {
            putBoolean(PlayerActionAttributes.NEXT.title, true)
        }
        sendActionEvent(PlayerAction.SKIP, bundle)
    }

    private fun onSkipPreviousClick(_v: View) {
        musicServiceConnection.getTransportControls().skipToPrevious()
        val bundle = Arguments.createMap().apply {
            putBoolean(PlayerActionAttributes.NEXT.title, false)
        }
        sendActionEvent(PlayerAction.SKIP, bundle)
    }

    private fun onPlaylistClick(_v: View) {
        playlistClickListener?.onClick(this)
    }

    /**
     * Wraps the payload as {code: action title, attributes: payload} and dispatches it as
     * ON_CLIENT_ACTION to viewId. eventDispatcher must already be set, or this throws
     * UninitializedPropertyAccessException.
     */
    fun sendActionEvent(action: PlayerAction, payload: WritableMap) {
        val event =
            Arguments.createMap().apply {
                putString("code", action.title)
                putMap("attributes", payload)
            }

        eventDispatcher.receiveEvent(
            viewId,
            PlayerEvent.ON_CLIENT_ACTION.title,
            event
        )
    }

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /**
     * Exposed so the owner can wire play and pause itself; this class attaches no listener to it.
     */
    val playButton: ImageButton get() = binding.secondButton

    /**
     * Attaches click listeners to the buttons.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Any access to an unset lateinit property aborts the rest of the wiring, and the steps
        // after it stay undone until the next attachment.
        try {
            // Moving to STARTED first lets the LiveData observers registered below receive the
            // current repeat and shuffle modes as soon as they are added.
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            binding.fourthButton.setOnClickListener(::onSkipPreviousClick)
            binding.firstButton.setOnClickListener(::onSkipNextClick)
            binding.thirdButton.setOnClickListener(::onPlaylistClick)
            bindShuffleButton()
            bindRepeatButton()
            // The playlist button is hidden when no listener was set before attachment, and
            // nothing here makes it visible again if one is set later.
            if (playlistClickListener == null) {
                binding.thirdButton.visibility = GONE
            }
        } catch (e: UninitializedPropertyAccessException) {
            // A lateinit property is not initialized yet
            return
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // DESTROYED removes the LiveData observers tied to this owner, so a detached view stops
        // reacting to mode changes.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }
}
