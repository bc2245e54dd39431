package playlist

/**
 * One track of the player's playlist, as the JavaScript side describes it. Duration is in
 * milliseconds.
 */
data class PlaylistItem(
    val id: String,
    val source: String,
    val image: String,
    val duration: Long,
    val title: String,
    val album: String,
    val artist: String,
    val genre: String,
    val year: Int,
    val trackNumber: Long,
    val totalTrackCount: Long
) {
    val mediaId: String get() = id
}
