package com.selrovik.keystone.android.upload.upload.connection

import android.content.Context
import android.content.SharedPreferences
import app.route.KeyListCallback
import kotlin.concurrent.thread
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.upload.enums.DeviceType

/**
 *
 * Configure all connection settings, including routes, urls, device type, and firmware version.
 * Allow listeners to be notified when configuration changes.
 *
 * @param context Context for this class
 * @param persistKey key for this data set
 */
class ConnectionSettings(context: Context, persistKey: String) {

    /**
     * Each persistKey gets its own preferences file, so instances with different keys never share
     * values.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(persistKey, Context.MODE_PRIVATE)

    /**
     * This class offers no way to remove a listener, so listeners stay for the life of this
     * object.
     */
    private val listeners = mutableListOf<KeyListCallback>()

    /**
     * Route URLs are stored under this prefix plus the route title, for example RELAY is stored as
     * "ROUTE_proxyURL".
     */
    private val routePrefix = "ROUTE_"
    private val routeTypeKey = "ROUTE_TYPE"
    private val localRouteKey = "ROUTE_LOCAL"

    private val localSsidKey = "LOCAL_SSID"
    private val deviceUrlKey = "DEVICE_URL"
    private val deviceTypeKey = "DEVICE_TYPE"
    private val firmwareKey = "DEVICE_FIRMWARE"
    private val networkTypeKey = "NETWORK_TYPE"
    private val apiVersionKey = "DEVICE_API_VERSION"

    /**
     * The !! holds because every caller passes a non-null default and only non-null strings are
     * written.
     */
    private fun readString(key: String, defaultValue: String): String = preferences.getString(key, defaultValue)!!

    /**
     * apply() updates the in-memory values at once, so a callback that reads the key sees the new
     * value before the disk write ends.
     */
    private fun storeAndNotify(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
        // Only listeners whose key list contains this key are run, on the thread that stored the
        // value.
        listeners.forEach { if (it.containsKey(key)) it.runCallback() }
    }

    fun getDeviceNetworkUrl(context: Context): String {
        return AccountHelper.getDeviceNetworkUrl(context) ?: ""
    }

    fun getDeviceServiceUrl(context: Context): String {
        return AccountHelper.getDeviceServiceUrl(context) ?: ""
    }

    /**
     * Gets the current route type.
     */
    @get:Synchronized
    @set:Synchronized
    var routeType: RouteType
        get() {
            // A missing or unrecognised stored title reads as NO_ROUTE.
            val routeTitle = readString(routeTypeKey, RouteType.NO_ROUTE.title)
            return RouteType.findByTitle(routeTitle) ?: RouteType.NO_ROUTE
        }
        /*
         * Sets the route type.
         */
        set(value) {
            storeAndNotify(routeTypeKey, value.title)
        }

    /**
     * Gets device API version value
     */
    @get:Synchronized
    @set:Synchronized
    var apiVersion: String
        get() = readString(apiVersionKey, "")
        set(value) = storeAndNotify(apiVersionKey, value)

    /**
     * Gets device firmware version value
     */
    @get:Synchronized
    @set:Synchronized
    var firmwareVersion: String
        get() = readString(firmwareKey, "")
        set(value) = storeAndNotify(firmwareKey, value)

    /*
     * Whether the device is connected to the cloud.
     */
    @get:Synchronized
    @set:Synchronized
    var cloudConnectedFlag: Boolean
        get() = readString("CLOUD_CONNECTED", "false").equals("true", ignoreCase = true)
        set(value) = storeAndNotify("CLOUD_CONNECTED", if (value) "true" else "false")


    /*
     * Gets device type value.
     */
    @get:Synchronized
    @set:Synchronized
    var deviceType: DeviceType
        get() = DeviceType.findByTitle(readString(deviceTypeKey, DeviceType.getDefault().title))
        /*
         * Sets device type value, stored by its title.
         */
        set(value) = storeAndNotify(deviceTypeKey, value.title)

    /**
     * Gets device current url
     */
    @get:Synchronized
    @set:Synchronized
    var deviceUrl: String
        get() = readString(deviceUrlKey, "")
        /*
         * Sets device current url.
         */
        set(value) = storeAndNotify(deviceUrlKey, value)

    /**
     * Gets the custom address for device
     */
    @set:Synchronized
    var customAddress: String? = null

    /**
     * Wifi network name (ssid).
     */
    @get:Synchronized
    @set:Synchronized
    var localSsid: String
        get() = readString(localSsidKey, "")
        /*
         * Stores Wifi SSID.
         */
        set(value) = storeAndNotify(localSsidKey, value)

    /**
     * Network type.
     */
    @get:Synchronized
    @set:Synchronized
    var networkType: Int
        get() = preferences.getInt(networkTypeKey, -1)
        /**
         * Sets network type.
         */
        set(value) {
            // This write skips storeAndNotify, so listeners are never told of it. Reads give -1
            // until it is set.
            preferences.edit().putInt(networkTypeKey, value).apply()
        }

    /**
     * Register a listener to an object
     */
    fun addListener(listener: KeyListCallback) {
        listeners.add(listener)
    }

    /**
     * Gets the address for a particular route
     */
    fun getRouteUrl(route: RouteType): String {
        // NO_ROUTE has an empty title; returning early avoids reading the bare "ROUTE_" key.
        if (route.title.isEmpty()) return ""
        return readString(routePrefix + route.title, "")
    }

    companion object

    /**
     * Nothing in this class writes localRouteKey, so this reads "" unless the key was stored by
     * other means.
     */
    @get:Synchronized
    /**
     * Local route address
     */
    val localRoute: String
        get() = readString(localRouteKey, "")

    /**
     * Store a route with value in the background
     */
    fun saveRouteInBackground(routeType: RouteType, value: String) {
        // The write and the listener callbacks run on a background thread, outside this object's
        // lock, unlike the synchronized setters. The caller waits for it, because route selection
        // reads the route right after.
        thread {
            // NO_ROUTE is skipped here, matching getRouteUrl.
            if (routeType.title.isNotEmpty()) {
                storeAndNotify(routePrefix + routeType.title, value)
            }
        }.join()
    }
}
