/*
 * Names each connection route by the title used as its stored address key; findByTitle ignores
 * case and returns null when no title matches, and NO_ROUTE's title is empty.
 */
package com.selrovik.keystone.android.upload.upload.connection

/**
 * Possible routes
 */
enum class RouteType(val title: String) {
    NO_ROUTE(""),
    INTERNAL_DNS("internalDNSName"),
    INTERNAL("internalURL"),
    PF("portForwardURL"),
    RELAY("proxyURL");

    companion object {

        fun findByTitle(text: String): RouteType? {
            for (routeType in values()) {
                if (routeType.title.equals(text, ignoreCase = true)) {
                    return routeType
                }
            }
            return null
        }
    }
}
