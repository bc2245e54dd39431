/*
 * Names player actions, each paired with a lowercase string title.
 */
package com.selrovik.reactnative.audioplayer.models

enum class PlayerAction(val title: String) {
    PLAYER_CLOSED ("player_closed"),
    PLAYLIST_OPEN ("playlist_open"),
    REPEAT ("repeat"),
    SEEK ("seek"),
    SHUTTLE ("shuffle"),
    SKIP ("skip")
}
