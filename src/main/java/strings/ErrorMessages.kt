/*
 * Maps each player error kind to a string resource id. Callers resolve the id through Android
 * resources to get a localised message.
 */
package strings

import com.selrovik.reactnative.audioplayer.R

/**
 * String ids of the player's error messages.
 */
object ErrorMessages {
    val sourceDetailError = R.string.error_decoder_init
    val sourceCauseError = R.string.error_decoder_query
    val sourceFlaggedError = R.string.error_no_secure_decoder
    val sourceError = R.string.error_no_decoder
    val rendererSourceError = R.string.error_unrecognized_format
    val rendererError = R.string.error_source
    val playbackError = R.string.error_playback
}
