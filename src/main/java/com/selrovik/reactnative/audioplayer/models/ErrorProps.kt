/*
 * Keys under which playback error details are read from session event extras.
 */
package com.selrovik.reactnative.audioplayer.models

enum class ErrorProps(val title: String) {
    TYPE("type"),
    IS_RECOVERABLE ("is_recoverable"),
    MESSAGE ("message"),
    POSITION ("position")
}
