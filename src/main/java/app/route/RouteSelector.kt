/*
 * Picks a reachable route to the upload device and records it in the shared ConnectionSettings.
 * chooseRoute is the entry point. It keeps the saved route when the network type is unchanged and
 * the saved URL answers. Otherwise it reselects: triggerRouteSelection probes stored routes and
 * then fetched config, while selectLocalOrFind checks the current Wi-Fi SSID and then probes
 * stored routes. findAvailableRoute probes routes in RouteType order and writes routeType,
 * deviceUrl and, for local routes, localSsid. lastRoute keeps the route from the start of the
 * latest chooseRoute call so route changes can be logged to analytics.
 */
package app.route

import analytics.UploadAnalytics
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import app.thumbnail.UploadUtil
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.connection.ConnectionSettings
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import com.selrovik.keystone.android.upload.upload.connection.RouteType.INTERNAL
import com.selrovik.keystone.android.upload.upload.connection.RouteType.INTERNAL_DNS
import com.selrovik.keystone.android.upload.upload.connection.RouteType.NO_ROUTE
import com.selrovik.keystone.android.upload.upload.connection.RouteType.PF
import com.selrovik.keystone.android.upload.upload.connection.RouteType.RELAY
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import rest.RestSdkWrapper

class RouteSelector(
    private val context: Context, 
    private val restClient: RestSdkWrapper,
    private val settings: ConnectionSettings,
) {
    /**
     * Set from settings at the start of chooseRoute, before any relay reset, and compared against
     * the result in findAvailableRoute.
     */
    private var lastRoute: RouteType? = null

    /**
     * Returns TYPE_WIFI or TYPE_MOBILE for the active network. It returns -1 when there is no
     * active network, when no capabilities are available, for any other transport, or on
     * SecurityException. Wi-Fi is tested first, so a network with both transports counts as Wi-Fi.
     */
    private fun currentNetworkType(): Int {
        val connManager = 
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connManager.activeNetwork ?: return -1

        return try {
            val networkCapabilities = connManager
                .getNetworkCapabilities(network)
                ?: return -1
    
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectivityManager.TYPE_WIFI
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectivityManager.TYPE_MOBILE
                else -> -1
            }
        } catch (e: SecurityException) {
            -1 
        }
    }

    private fun currentSsid(): String {
        val manager = 
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return if (!manager.isWifiEnabled) "" // return empty ssid if wifi disabled
        else with (manager.connectionInfo) {
            // A networkId of -1 means the device is not joined to a configured network, so it gets
            // the same empty SSID as disabled Wi-Fi.
            if (networkId != -1) ssid else ""
        }
    }

    /**
     * Returns false when no local route is stored. Until an SSID has been learned, it probes the
     * local route and saves the current SSID on success. After that, it probes only when the
     * current SSID equals the learned one, so a different Wi-Fi network returns false without a
     * network call.
     */
    private fun isInLocalNetwork(corId: String, sstToken: String): Boolean {
        val localRoute = settings.localRoute
        if (localRoute.isEmpty()) return false

        if (settings.localSsid.isEmpty()) {
            Log.d("RouteSelector", "isInLocalNetwork, local ssid is not yet set, trying local first until it finds it")
            return if (restClient.isServerReachable(localRoute, sstToken, corId, true)) {
                settings.localSsid = currentSsid()
                true
            } else false
        } else return if (currentSsid() == settings.localSsid) {
            restClient.isServerReachable(localRoute, sstToken, corId, true)
        } else false
    }

    private fun fetchRouteConfig(params: UploadParams) {
        // this fetches/updates device configuration
        val deviceServiceUrl = 
            if (params.isSharedFolderUpload)
                // Shared-folder uploads pass the device network URL in this slot. A null token or
                // corId throws.
                settings.getDeviceNetworkUrl(context)
            else 
                settings.getDeviceServiceUrl(context)

        val deviceId = params.deviceId
        val sstToken = params.accessToken!!
        val corId = params.corId!!

        // The response is a string map; each key is read separately below.
        val connectionMap = restClient.getDeviceRoutes(
            deviceServiceUrl, 
            deviceId, 
            sstToken, 
            corId, 
            params.isSharedFolderUpload
        )

        // Only keys present in the response overwrite settings, so an absent key leaves the
        // previously stored value in place. cloudConnected is true only for the exact string
        // "true".
        connectionMap["cloudConnected"]
            ?.let { settings.cloudConnectedFlag = it == "true" }
        connectionMap["type"]
            ?.let { settings.deviceType = DeviceType.findByTitle(it) }
        connectionMap["apiVersion"]
            ?.let { settings.apiVersion = it }
        connectionMap["firmware"]
            ?.let { settings.firmwareVersion = it }

        // Each route URL is stored under its RouteType title key.
        connectionMap[INTERNAL_DNS.title]
            ?.let { settings.saveRouteInBackground(INTERNAL_DNS, it) }
        connectionMap[INTERNAL.title]
            ?.let { settings.saveRouteInBackground(INTERNAL, it) }
        connectionMap[PF.title]
            ?.let { settings.saveRouteInBackground(PF, it) }
        connectionMap[RELAY.title]
            ?.let { settings.saveRouteInBackground(RELAY, it) }
    }

    private fun findAvailableRoute(params: UploadParams): RouteType {
        // return after first reachable route is found
        var selectedRoute = NO_ROUTE

        // The declaration order of RouteType is the probe priority, and a route with an empty
        // stored URL is skipped without a network call.
        for (routeType in RouteType.values()) {
            val deviceURL = settings.getRouteUrl(routeType)

            if (deviceURL.isEmpty()) continue

            // INTERNAL_DNS, INTERNAL and PF are probed as local; a local success also records the
            // current SSID as localSsid.
            val isLocal = 
                if (routeType == INTERNAL_DNS || routeType == INTERNAL || routeType == PF) true else false

            // Each probed route gets a freshly generated corId, which is written back into params.
            params.corId = UploadUtil.generateCorId(context, params)

            val accessToken = params.accessToken!!
            val corId = params.corId!!
            if (restClient.isServerReachable(deviceURL, accessToken, corId, isLocal)) {
                settings.apply {
                    this.routeType = routeType
                    this.deviceUrl = deviceURL
                    if (isLocal) {
                        localSsid = currentSsid()
                    }
                }

                selectedRoute = routeType
                break
            }
        }
        // Every call whose result differs from lastRoute logs an event. For example, a saved RELAY
        // followed by a PF hit logs "Route changed from RELAY to PF". triggerRouteSelection can
        // call this twice, so one selection may log two events.
        if (selectedRoute != lastRoute) {
            val transition = "Route changed from $lastRoute to $selectedRoute"
            UploadAnalytics.logEvent(context, "NETWORK_SEARCHING", transition, params)
        }
        return selectedRoute
    }


    // Check if we are on local Wifi
    // If yes, use INTERNAL_DNS route url without searching for reachable route
    // Otherwise, search all stored routes
    private fun selectLocalOrFind(params: UploadParams): RouteType {
        params.corId = UploadUtil.generateCorId(context, params)

        val inLocalNetworkSelected = isInLocalNetwork(
            params.corId!!, 
            params.accessToken!!
        )
        // On a local match, deviceUrl becomes localRoute and INTERNAL_DNS is returned without
        // probing the stored INTERNAL_DNS URL.
        return if (inLocalNetworkSelected) {
            val route = INTERNAL_DNS
            settings.apply {
                this.routeType = route
                this.deviceUrl = this.localRoute
            }
            route
        } else findAvailableRoute(params)
    }

    private fun triggerRouteSelection(params: UploadParams): RouteType {
        Log.w("RouteSelector", "### triggerRouteSelection")
        // try the stored routes first, otherwise fetch the route config and search again
        val selectedRoute = findAvailableRoute(params)
        // The device config is fetched over the network only when no stored route answers; the
        // second search then probes whatever routes the fetch saved.
        if (selectedRoute == NO_ROUTE) {
            params.corId = UploadUtil.generateCorId(context, params)
            fetchRouteConfig(params)

            return findAvailableRoute(params)
        } else {
            Log.d("RouteSelector", "Re-using existing route route: $selectedRoute")
            return selectedRoute
        }
    }

    /**
     * Stores the current network type before comparing, so the next call compares against this
     * one.
     */
    fun chooseRoute(params: UploadParams): RouteType {
        lastRoute = settings.routeType
        val prevNetworkType = settings.networkType
        val newNetworkType = currentNetworkType()
        settings.networkType = newNetworkType

        var selectedRoute = settings.routeType
        if (selectedRoute == RELAY) {
            // a saved relay route is not reused
            selectedRoute = NO_ROUTE
            settings.routeType = selectedRoute
        }
        val routeUrl = settings.getRouteUrl(selectedRoute)

        // A change of network type forces full reselection even when a URL is stored. For example,
        // a previous TYPE_WIFI with a current TYPE_MOBILE skips the reachability check of the
        // saved route.
        if (routeUrl.isEmpty() || newNetworkType != prevNetworkType) {
            return triggerRouteSelection(params).also {
                Log.d("RouteSelector", "Current route: $it")
            }
        }

        val sstToken = params.accessToken!!
        val corId = UploadUtil.generateCorId(context, params)
        // The saved route is probed with isLocal false, whatever its route type.
        val isRouteReachable = restClient.isServerReachable(routeUrl, sstToken, corId, false)

        // if the saved route is unreachable, check the local network first
        return if (isRouteReachable) settings.routeType.also {
            Log.d("RouteSelector", "Re-using existing route: $it")
            // deviceUrl is refreshed from the stored URL of the reused route.
            settings.deviceUrl = settings.getRouteUrl(it)
        } 
        else selectLocalOrFind(params)
    }

    companion object
}
