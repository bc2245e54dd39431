/*
 * Enumerates attribute keys, each holding a string title, covering counts, playback flags, next,
 * duration, repeat and shuffle.
 */
package com.selrovik.reactnative.audioplayer.models

enum class PlayerActionAttributes(val title: String) {
    COUNT ("count"),
    INIT_PLAYBACK ("init_playback"),
    NEW_PLAYBACK ("new_playback"),
    NEXT ("next"),
    DURATION ("duration"),
    PLAYBACK ("playback"),
    REPEAT ("repeat"),
    REPEAT_TRACK ("repeat_track"),
    SHUFFLE ("shuffle")
}
