/*
 * Tests the sign-in settings. It checks that the React Native config is saved into AccountHelper,
 * that TokenStore serves and refreshes access tokens against a local server, and how stored folder
 * lists and unset settings read back.
 */
package app.auth0

import app.errors.UrlRequestException
import app.upload.bridge.BackupModule
import com.facebook.react.bridge.JavaOnlyMap
import com.selrovik.keystone.android.upload.model.AccountHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun loginStoresTheConfigAndTheTokenIsRefreshed() {
        DeviceStandIn().use { server ->
            server.trust()
            // The store is cleared so that the first access token comes from a refresh with
            // refresh-1, not from state left by another test.
            TokenStore.clear(context)
            BackupModule(context).saveConfig(
                JavaOnlyMap.of(
                    "auth0Domain", server.authDomain, "clientId", "client", "userID", "user-1",
                    "deviceServiceUrl", server.url, "refreshToken", "refresh-1", "isDeviceHashSupported", true
                ),
                JavaOnlyMap.of("uniqueId", "phone-1", "buildNumber", 12)
            )
            assertEquals(server.url, AccountHelper.getDeviceServiceUrl(context))
            assertEquals("user-1", AccountHelper.getUserId(context))
            // The build number is passed as a number and read back as a string.
            assertEquals("12", AccountHelper.getAppBuildNumber(context))

            assertEquals("access-1", TokenStore.getAccessToken(context))
            // A second plain read returns the same token, so nothing is refreshed without
            // forceRefresh. Forcing a refresh yields access-2.
            assertEquals("access-1", TokenStore.getAccessToken(context))
            assertEquals("access-2", TokenStore.getAccessToken(context, forceRefresh = true))

            TokenStore.setRefreshToken("revoked", context)
            try {
                TokenStore.getAccessToken(context, forceRefresh = true)
                fail("a refused refresh must fail")
            } catch (e: UrlRequestException) {
                // A refused refresh surfaces as a UrlRequestException that carries the HTTP
                // status, here 403.
                assertEquals(403, e.code)
            }
        }
    }

    @Test
    fun settingsKeepOnlyFolderNamesAndDefaultToEmpty() {
        AccountHelper.setFolders(context, listOf("DCIM/Camera", 3, "Pictures"))
        // Entries that are not strings are dropped from the stored folder list.
        assertArrayEquals(arrayOf("DCIM/Camera", "Pictures"), AccountHelper.getFolders(context))
        AccountHelper.setFolders(context, listOf(3))
        // A list with no strings at all reads back as null, not as an empty array.
        assertNull(AccountHelper.getFolders(context))
        // Settings that were never written read back as defaults rather than null.
        assertEquals("", AccountHelper.getClientId(context))
        assertEquals(0L, AccountHelper.getNotFoundNotificationTime(context))
    }
}
