/*
 * Keeps separate connection settings and route selectors for manual uploads and auto backup, and
 * both selectors share one RestSdkWrapper. runSelection hands selectAndPrepare to
 * UploadUtil.runBlockingOperation together with a single mutex. selectAndPrepare picks the
 * settings and selector pair by isAutoUpload and calls chooseRoute. On NO_ROUTE it resets and
 * retries once, then copies the device URL, type, API version and firmware into the params. The
 * companion LazyValue builds the instance from a Context.
 */
package app.route

import android.content.Context
import app.errors.EmptyException
import app.thumbnail.UploadUtil
import app.upload.LazyValue
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.connection.ConnectionSettings
import com.selrovik.keystone.android.upload.upload.connection.RouteType.INTERNAL
import com.selrovik.keystone.android.upload.upload.connection.RouteType.INTERNAL_DNS
import com.selrovik.keystone.android.upload.upload.connection.RouteType.NO_ROUTE
import com.selrovik.keystone.android.upload.upload.connection.RouteType.PF
import com.selrovik.keystone.android.upload.upload.connection.RouteType.RELAY
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import kotlinx.coroutines.sync.Mutex
import rest.RestSdkWrapper

class UploadRouteManager private constructor(
    context: Context
) {
    private val manualSettings = ConnectionSettings(context, "MANUAL_UPLOAD_SETTINGS")
    private val autoSettings = ConnectionSettings(context, "AUTO_BACKUP_SETTINGS")
    /**
     * One mutex covers both manual and auto selection, since every runSelection call passes this
     * same instance.
     */
    private val mutex = Mutex()
    private val manualSelector: RouteSelector
    private val autoSelector: RouteSelector

    init {
        val restClient = RestSdkWrapper()
        manualSelector = RouteSelector(context, restClient, manualSettings)
        autoSelector = RouteSelector(context, restClient, autoSettings)
    }

    fun runSelection(params: UploadParams) {
        UploadUtil.runBlockingOperation(mutex) { 
            selectAndPrepare(params)
        }
    }

    private fun selectAndPrepare(
        params: UploadParams,
    ) = params.run {
        val settings = settingsFor(isAutoUpload)
        // For manual uploads only, deviceId is stored as customAddress. A change from a non-null
        // address, such as "A" to "B", clears all stored routes; a first address after null does
        // not.
        if (!isAutoUpload) {
            val previousAddress = settings.customAddress
            val newAddress = params.deviceId
            settings.customAddress = newAddress
            val customAddressChanged = previousAddress != null && previousAddress != newAddress
            if (customAddressChanged) resetSettings(settings, clearDeviceType = true)
        }

        val selector = selectorFor(isAutoUpload)
        val route = selector.chooseRoute(params) 

        if (route == NO_ROUTE) {
            // reset the stored routes and retry once
            resetSettings(settings, clearDeviceType = true)
            val tryAgainRoute = selector.chooseRoute(params)
            // A second NO_ROUTE throws EmptyException before params are updated.
            if (tryAgainRoute == NO_ROUTE) {
                throw EmptyException()
            }
        }

        // These setters run on params inside run, reading the values that chooseRoute and
        // fetchRouteConfig left in settings.
        setDeviceURL(settings.deviceUrl)
            .setDeviceType(settings.deviceType)
            .setDeviceApiVersion(settings.apiVersion)
            .setDeviceFirmware(settings.firmwareVersion)
    }

    /**
     * Clears the route type, the device URL, the SSID and all four stored route URLs, and sets
     * networkType to -1. The next chooseRoute then finds an empty route URL, its first search
     * returns NO_ROUTE, and fresh config is fetched. The device type is kept unless
     * clearDeviceType is true.
     */
    private fun resetSettings(settings: ConnectionSettings, clearDeviceType: Boolean) {
        if (clearDeviceType) settings.deviceType = DeviceType.getDefault()
        settings.routeType = NO_ROUTE
        settings.deviceUrl = ""
        settings.localSsid = ""
        settings.saveRouteInBackground(INTERNAL_DNS, "")
        settings.saveRouteInBackground(INTERNAL, "")
        settings.saveRouteInBackground(PF, "")
        settings.saveRouteInBackground(RELAY, "")
        settings.networkType = -1
    }

    fun settingsFor(auto: Boolean): ConnectionSettings {
        return if (auto) autoSettings else manualSettings
    }

    private fun selectorFor(auto: Boolean): RouteSelector {
        return if (auto) autoSelector else manualSelector
    }

    /**
     * Public reset of one mode's settings, auto or manual.
     */
    fun resetSettingsFor(auto: Boolean, clearDeviceType: Boolean) {
        resetSettings(settingsFor(auto), clearDeviceType)
    }

    companion object : LazyValue<UploadRouteManager, Context>(::UploadRouteManager)
}
