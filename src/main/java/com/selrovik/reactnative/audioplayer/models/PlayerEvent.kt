/*
 * Lists event names, each with a camel-case string title such as onError.
 */
package com.selrovik.reactnative.audioplayer.models

enum class PlayerEvent(val title: String) {
    ON_CLIENT_ACTION ("onClientAction"),
    ON_CLOSE ("onClose"),
    ON_ERROR ("onError")
}
