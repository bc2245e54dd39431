package com.selrovik.reactnative.audioplayer.react

/**
 * Notified with the requested mode before the service confirms it.
 */
interface ShuffleClickListener {
    /**
     * Called when shuffle button was pressed.
     *
     * @param shuffleEnabled Whether the shuffle mode is enabled.
     */
    fun onShuffleChanged(shuffleEnabled: Boolean)
}
