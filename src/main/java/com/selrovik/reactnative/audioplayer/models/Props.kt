/*
 * Property keys for an item, namely id, source, image and metadata fields such as title, album,
 * artist, year and track numbers, each with a string title.
 */
package com.selrovik.reactnative.audioplayer.models

enum class Props(val title: String) {
    ID ("id"),
    SOURCE ("source"),
    IMAGE ("image"),
    METADATA ("metadata"),
    DURATION ("duration"),
    TITLE ("title"),
    ALBUM ("album"),
    ARTIST ("artist"),
    GENRE ("genre"),
    YEAR ("year"),
    TRACK_NUM ("trackNum"),
    TOTAL_TRACKS ("totalTracks")
}
