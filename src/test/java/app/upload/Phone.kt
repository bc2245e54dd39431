package app.upload

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.auth0.TokenStore
import app.upload.bridge.BackupModule
import com.facebook.react.bridge.JavaOnlyMap
import com.solreno.wdt.MainApplication
import com.solreno.wdt.allowPatchRequests
import com.solreno.wdt.idleUntil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import standin.DeviceStandIn

/**
 * A phone on Wi-Fi, signed in to the device stand-in, with a camera roll in [media] and WorkManager
 * running the app's workers.
 */
class Phone : AutoCloseable {
    val context = RuntimeEnvironment.getApplication()
    val server = DeviceStandIn()
    val media = MediaStoreForTests.install()
    val backup = BackupModule(context)

    init {
        resetSingletons()
        TokenStore.clear(context)
        server.trust()
        allowPatchRequests()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // Robolectric leaves the process name unset; WorkManager schedules in the app's own process only.
        context.applicationInfo.processName = context.packageName
        // WorkManager keeps its instance in statics: each test's application gets its own.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(context, (context as MainApplication).workManagerConfiguration)
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        backup.saveConfig(
            JavaOnlyMap.of(
                "auth0Domain", server.authDomain, "clientId", "client", "userID", "user-1",
                "deviceServiceUrl", server.url, "refreshToken", server.refreshToken, "isDeviceHashSupported", true
            ),
            JavaOnlyMap()
        )
    }

    /** The device's camera backup folder's files, by name with their bytes. */
    fun backedUp(): Map<String, ByteArray> {
        val folder = server.children("root").firstOrNull { it.name.endsWith("Camera Backup") } ?: return emptyMap()
        return server.children(folder.id).associate { it.name to it.content.toByteArray() }
    }

    /** Runs the main thread's tasks until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        // The main thread's clock goes with the wall clock, so delayed work (a retry's backoff) comes.
        check(idleUntil(seconds * 50, 20, done)) { "timed out; the device got: ${server.requests} " + server.nodes.values.map { "${it.name} ${it.content.size()} ${it.done}" } }
    }

    /** Lets the work started so far settle: [seconds] of the main thread's tasks. */
    fun settle(seconds: Int = 3) {
        idleUntil(seconds * 50, 20) { false }
    }

    override fun close() {
        WorkManager.getInstance(context).cancelAllWork()
        server.close()
    }
}
