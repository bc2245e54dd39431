package com.solreno.wdt

import java.net.HttpURLConnection

/**
 * Lets the JVM's HttpURLConnection, which the app runs on under Robolectric, send PATCH as
 * Android's does: PATCH takes TRACE's place in the methods it accepts.
 */
fun allowPatchRequests() {
    @Suppress("UNCHECKED_CAST")
    val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}
