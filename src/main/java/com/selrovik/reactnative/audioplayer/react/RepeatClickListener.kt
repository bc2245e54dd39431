package com.selrovik.reactnative.audioplayer.react

/**
 * Notified with the requested mode before the service confirms it.
 */
interface RepeatClickListener {
    /**
     * Called when repeat button was pressed.
     *
     * @param repeatEnabled Whether a repeat mode is enabled.
     * @param one Whether only the current item is repeated.
     */
    fun onRepeatChanged(repeatEnabled: Boolean, one: Boolean)
}
