/*
 * Checks upload route selection and listing of the backup folder against a DeviceStandIn server,
 * under Robolectric. Before each test the singletons and stored tokens are cleared, the server is
 * trusted, and BackupModule saves a config that points both the sign-in domain and the device
 * service at that server. This lets TokenStore.getAccessToken obtain a token through it. The route
 * tests call UploadRouteManager.runSelection and read back what it wrote into the params and into
 * settingsFor(true). The listing test calls RestSdkWrapper.listUploadFiles twice: the first call
 * creates the backup folder, the second pages through files added to it.
 */
package app.route

import app.auth0.TokenStore
import app.errors.EmptyException
import app.upload.bridge.BackupModule
import app.upload.resetSingletons
import com.facebook.react.bridge.JavaOnlyMap
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rest.RestSdkWrapper
import standin.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceRoutesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = DeviceStandIn()

    @Before
    fun signIn() {
        // Runs first, so the managers built after this point are created on this test's
        // application.
        resetSingletons()
        server.trust()
        TokenStore.clear(context)
        BackupModule(context).saveConfig(
            JavaOnlyMap.of(
                "auth0Domain", server.authDomain, "clientId", "client", "userID", "user-1",
                "deviceServiceUrl", server.url, "refreshToken", server.refreshToken, "isDeviceHashSupported", true
            ),
            JavaOnlyMap()
        )
        AccountHelper.setAutoBackupDeviceId("device-1", context)
        AccountHelper.setAutoBackupRootFolderId("", context)
        UploadRouteManager.getInstance(context).resetSettingsFor(true, true)
    }

    @After
    fun stop() = server.close()

    private fun params() = UploadParams().setDeviceId("device-1").setAutoUpload(true)

    @Test
    fun theDeviceLocalRouteIsChosenAndKept() {
        val params = params().setAccessToken(TokenStore.getAccessToken(context))
        UploadRouteManager.getInstance(context).runSelection(params)
        // Selection writes the chosen URL, API version and firmware back into the params object it
        // was given.
        assertEquals(server.url, params.deviceURL)
        assertEquals("2.10.0-1788", params.deviceApiVersion)
        assertEquals("5.2.0-1234", params.deviceFirmware)
        val settings = UploadRouteManager.getInstance(context).settingsFor(true)
        // The choice is also stored: settingsFor(true) reports the internal route with its cloud
        // flag set.
        assertEquals(RouteType.INTERNAL, settings.routeType)
        assertEquals(true, settings.cloudConnectedFlag)
    }

    @Test
    fun anUnreachableDeviceHasNoRoute() {
        // Points the device's internal address at a loopback port the test expects to refuse
        // connections, so that no route can be reached.
        server.internalUrl = "http://127.0.0.1:1"
        try {
            UploadRouteManager.getInstance(context).runSelection(params().setAccessToken(TokenStore.getAccessToken(context)))
            fail("no route may be chosen")
        } catch (e: EmptyException) {
            assertEquals("", UploadRouteManager.getInstance(context).settingsFor(true).deviceUrl)
        }
    }

    @Test
    fun theBackupFolderIsCreatedOnceAndListedPageByPage() {
        val rest = RestSdkWrapper()
        val first = rest.listUploadFiles(context, params())
        assertEquals(0, first.nameMap.size)
        val folder = server.children("root").single()
        assertEquals(app.thumbnail.CameraBackupScanner.getBackupName(), folder.name)

        server.pageSize = 2
        // Five files of 1 to 5 bytes, each with its own custom hash, now span three pages of two:
        // 2, 2 and 1.
        for (i in 1..5) server.file("IMG_$i.jpg", folder.id, ByteArray(i), custom = "hash$i")
        val params = params()
        val listed = rest.listUploadFiles(context, params)
        assertEquals(folder.id, params.targetFolderId)
        assertEquals(1, server.children("root").size)
        assertEquals((1..5).map { "IMG_$it.jpg" }.toSet(), listed.nameMap.keys)
        // hashMap groups names by custom hash, so each hash here maps to a list with one name.
        assertEquals(listOf("IMG_3.jpg"), listed.hashMap!!["hash3"])
        // One listing request for this folder came before the files were added. The other three
        // must be exactly the three pages, with no extra request after the short last one.
        assertEquals(3, server.requests.count { it.contains("filesSearch/parents") && it.contains("ids=${folder.id}") } - 1)
    }
}
