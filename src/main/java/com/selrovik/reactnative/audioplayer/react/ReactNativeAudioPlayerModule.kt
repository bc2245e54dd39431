/*
 * Exposes a React Native method that replaces a process-wide playlist and then asks the music
 * service to reload it. updatePlaylist parses the raw JS array into PlaylistItem objects and
 * stores them in the companion, where getItems hands them to other code in the process. It then
 * launches a main-thread coroutine that sends the UPDATE custom command and retries every 300 ms
 * until the connection accepts it. Each call cancels the previous retry loop, so only the most
 * recent update keeps trying.
 */
package com.selrovik.reactnative.audioplayer.react

import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.Props
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import playlist.PlaylistItem

class ReactNativeAudioPlayerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Shared by all module instances. getItems throws UninitializedPropertyAccessException if
         * it is read before the first setItems.
         */
        private lateinit var itemsArray: List<PlaylistItem>

        /**
         * Numbers from the JS bridge arrive as Double, hence the Double casts before converting to
         * Int or Long. id, source and image are required, and so is a top-level title when
         * metadata has none. A missing or non-string value makes the cast throw, which aborts the
         * whole update before anything is stored.
         */
        private fun parseItems(data: ArrayList<Any>): List<PlaylistItem> {
            val items = ArrayList<PlaylistItem>()
            for (rawItem in data) {
                val item = rawItem as HashMap<String, Any>

                // Extract metadata fields
                val metadata = item.get(Props.METADATA.title) as HashMap<String, Any>?

                val durationSec = metadata?.get(Props.DURATION.title)?.let {
                    it as Double
                } ?: 0.0

                // Converts seconds to milliseconds; toLong truncates the result later, so 212.5 s
                // becomes 212500.0 and then 212500.
                val durationInMilliseconds = (durationSec * 1000)

                // The metadata title wins, and the top-level title is used only when metadata or
                // its title is absent.
                val title = metadata?.get(Props.TITLE.title)?.let {
                    it as String
                } ?: (item.get(Props.TITLE.title) as String)


                val album = (metadata?.get(Props.ALBUM.title)?.let {
                    it as String
                }) ?: ""
                val artist = (metadata?.get(Props.ARTIST.title)?.let { it as String }) ?: ""
                val genre = (metadata?.get(Props.GENRE.title)?.let { it as String }) ?: ""
                // Missing optional metadata falls back to empty strings and zeros, and a year of
                // 1999.0 becomes 1999.
                val year = (metadata?.get(Props.YEAR.title)?.let { (it as Double).toInt() }) ?: 0
                val trackNumber =
                    (metadata?.get(Props.TRACK_NUM.title)?.let { (it as Double).toLong() } ?: 0L)
                val totalTrackCount =
                    (metadata?.get(Props.TOTAL_TRACKS.title)?.let { (it as Double).toLong() } ?: 0L)


                val id = item.get(Props.ID.title) as String
                val source = item.get(Props.SOURCE.title) as String
                val image = (item.get(Props.IMAGE.title) as String)


                items.add(
                    PlaylistItem(
                        id = id,
                        source = source,
                        image = image,
                        duration = durationInMilliseconds.toLong(),
                        title = title,
                        album = album,
                        artist = artist,
                        genre = genre,
                        year = year,
                        trackNumber = trackNumber,
                        totalTrackCount = totalTrackCount
                    )
                )

            }
            return items
        }

        fun getItems(): List<PlaylistItem> {
            return itemsArray;
        }

        fun updateItems(data: ArrayList<Any>) {
            val items = parseItems(data)
            setItems(items)
        }

        /**
         * Synchronized on the companion, so concurrent writers replace the list one at a time.
         */
        @Synchronized
        fun setItems(values: List<PlaylistItem>) {
            itemsArray = values
        }
    }

    var reactContext = reactContext
    private val REACT_CLASS = "ReactNativeAudioPlayerModule"
    private val COMMAND_SEND_DELAY = 300L;

    /**
     * Retry loop of the latest playlist update, if any.
     */
    private var updateJob: Job? = null


    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun updatePlaylist(items: ReadableArray) {
        Companion.updateItems(items.toArrayList())
        // A new main-thread scope is created on each call; the previous update's loop is cancelled.
        val scope = CoroutineScope(Dispatchers.Main)
        updateJob?.cancel()
        updateJob = scope.launch {
            // The items are already stored by this point, because the command itself carries no
            // arguments.
            val musicServiceConnection = MusicServiceConnection.getOrCreate(this@ReactNativeAudioPlayerModule.reactContext)
            val initialCommandSent = musicServiceConnection.sendCommand("com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", null, ::onInitialUpdateResult)
            // A true result from sendCommand ends the job at once, and a false result starts the
            // 300 ms retry loop.
            if (initialCommandSent) return@launch
            do {
                // delay is a cancellation point, so a newer updatePlaylist call stops this loop
                // here.
                delay(COMMAND_SEND_DELAY)
                val retryCommandSent = musicServiceConnection.sendCommand("com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", null, ::onRetryUpdateResult)
                if (retryCommandSent) break
            } while (!retryCommandSent)
        }
    }

    private fun onInitialUpdateResult(success: Int, bundle: Bundle?) {
    }

    private fun onRetryUpdateResult(success: Int, bundle: Bundle?) {
    }
}
