/*
 * Tests how the music service reacts when its HTTP source fails, using a local server whose
 * handlers count every request. The /missing handler answers 404 and /dropped closes without
 * answering. play starts the service and sets a one-item playlist pointing at the server. It then
 * waits until the connection accepts the UPDATE command and its reply arrives, and only then plays
 * item "a". Calls between connection and service pass through the MediaSessionBridge shadows named
 * in @Config.
 */
package com.selrovik.reactnative.audioplayer

import android.app.Application
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerModule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import playlist.PlaylistItem

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [BridgedSession::class, BridgedController::class, BridgedTransportControls::class])
class MusicServiceTest {
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port, which play reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/missing") { requests.incrementAndGet(); it.sendResponseHeaders(404, -1); it.close() }
        // No response headers are sent, so the client sees the connection end with no HTTP status.
        createContext("/dropped") { requests.incrementAndGet(); it.close() }
        start()
    }

    @Before
    fun setUp() = MediaSessionBridge.reset()

    @After
    fun tearDown() {
        MusicServiceConnection.clear()
        // stop(0) shuts the server at once without waiting for open exchanges.
        server.stop(0)
    }

    private fun play(path: String): MusicServiceConnection {
        MediaSessionBridge.startMusicService()
        val source = "http://127.0.0.1:${server.address.port}$path"
        ReactNativeAudioPlayerModule.setItems(listOf(PlaylistItem("a", source, "", 0, "A", "", "", "", 0, 0, 0)))
        val connection = MusicServiceConnection.getOrCreate(RuntimeEnvironment.getApplication())
        var updated = false
        // The command is sent again on each step until sendCommand returns true.
        MediaSessionBridge.idleUntil { connection.sendCommand("com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", null) { _, _ -> updated = true } }
        // The reply callback sets updated, so this waits for the service to answer UPDATE before
        // play is called.
        MediaSessionBridge.idleUntil { updated }
        connection.play("a")
        return connection
    }

    @Test
    fun httpErrorResponseIsFatal() {
        val connection = play("/missing")
        // 100 steps of 100 ms give the player up to 10 s of looper time to report the error.
        MediaSessionBridge.idleUntil(100) { connection.error.value!!.isNotEmpty() }
        assertEquals("Response code: 404", connection.error.value)
    }

    @Test
    fun droppedConnectionRestartsTheTrack() {
        val connection = play("/dropped")
        // The player itself opens the source four times before it reports the error.
        MediaSessionBridge.idleUntil(100) { requests.get() > 4 }
        assertTrue(requests.get() > 4)
        // An empty error means nothing was reported to the connection, even though the source kept
        // failing.
        assertEquals("", connection.error.value)
    }
}
