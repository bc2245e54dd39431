/*
 * Checks the audio player view and module against a running music service, with three custom
 * shadow classes installed. Each test resets MediaSessionBridge and starts the service. Tracks
 * point at a loopback socket that accepts connections but never answers, so playback stays loading
 * while metadata, titles and skips can still be checked. The view and module are reached through
 * the JavaScript helper, and MediaSessionBridge.idleUntil runs pending work until a condition
 * holds.
 */
package com.selrovik.reactnative.audioplayer

import android.support.v4.media.MediaMetadataCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerModule
import com.solreno.wdt.JavaScript
import com.solreno.wdt.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgedSession::class, BridgedController::class, BridgedTransportControls::class])
class AudioPlayerTest {
    // Takes connections and never answers, so the player stays loading.
    private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        MediaSessionBridge.reset()
        MediaSessionBridge.startMusicService()
    }

    @After
    fun tearDown() {
        // Clears the shared connection so the next getOrCreate builds a new one, then frees the
        // port.
        MusicServiceConnection.clear()
        silent.close()
    }

    private fun track(id: String, title: String) = mapOf(
        "id" to id, "source" to "http://127.0.0.1:${silent.localPort}/$id.mp3", "image" to "",
        "metadata" to mapOf("duration" to 185.0, "title" to title, "artist" to "Ana")
    )

    @Test
    fun aPlayerWithoutItsSrcYetIsShown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A null src must still produce a visible view.
        val view = JavaScript(app).view("ReactNativeAudioPlayerView", mapOf("src" to null), activity)
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun playerFromSrcPropAndNextTap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val js = JavaScript(app)
        val src = mapOf("id" to "a", "items" to listOf(track("a", "First"), track("b", "Second")))
        val view = js.view("ReactNativeAudioPlayerView", mapOf("src" to src), activity)
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The view shows the title in secondaryText, the artist in primaryText and the remaining
        // time in titleText.
        val title = view.findViewById<TextView>(R.id.secondaryText)!!
        MediaSessionBridge.idleUntil { title.text == "First" }
        assertEquals("First", title.text)
        assertEquals("Ana", view.findViewById<TextView>(R.id.primaryText)!!.text)
        // A duration of 185 seconds is 3 × 60 + 5, so it is shown as -3:05.
        assertEquals("-3:05", view.findViewById<TextView>(R.id.titleText)!!.text)

        // The tap must move playback to the next item and also report a skip to JavaScript, as the
        // last event shows.
        view.findViewById<View>(R.id.firstButton)!!.performClick()
        MediaSessionBridge.idleUntil { title.text == "Second" }
        // Checks the service's now-playing metadata as well as the view.
        val nowPlaying = MusicServiceConnection.getOrCreate(app).nowPlaying.value!!
        assertEquals("b", nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        assertEquals("Second", title.text)
        val (name, event) = js.events.last()
        assertEquals("onClientAction", name)
        assertEquals("skip", (event as ReadableMap).getString("code"))
        assertEquals(true, event.getMap("attributes")!!.getBoolean("next"))
    }

    @Test
    fun updatePlaylistReplacesThePlaylist() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The new playlist holds only track c, and getItems reflects it as soon as the call
        // returns.
        JavaScript(app).call("ReactNativeAudioPlayerModule", "updatePlaylist", listOf(track("c", "Third")))
        assertEquals(listOf("Third"), ReactNativeAudioPlayerModule.getItems().map { it.title })
        val connection = MusicServiceConnection.getOrCreate(app)
        // The module sends the update once the service is connected.
        MediaSessionBridge.idleUntil(10) { false }
        // Playing c by its id works only once the service has received the new playlist.
        connection.play("c")
        MediaSessionBridge.idleUntil { connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Third" }
        assertEquals("Third", connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    }
}
