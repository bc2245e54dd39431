/*
 * Immutable value holder pairing an activity class with an app name, an icon resource int and a
 * pipHash string, with equality and hashing over all four fields so instances work as set members
 * or map keys.
 */
package com.selrovik.keystone.android.upload.model

class AppData(val activity: Class<*>, val appName: String, val appIcon: Int, val pipHash: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppData

        if (activity != other.activity) return false
        if (appName != other.appName) return false
        if (appIcon != other.appIcon) return false
        if (pipHash != other.pipHash) return false

        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier fold in the same field order that equals checks, so equal objects
        // always hash alike.
        var result = activity.hashCode()
        result = 31 * result + appName.hashCode()
        result = 31 * result + appIcon.hashCode()
        result = 31 * result + pipHash.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppData(activity=$activity, appName=$appName, appIcon=$appIcon, pipHash=$pipHash)"
    }
}
