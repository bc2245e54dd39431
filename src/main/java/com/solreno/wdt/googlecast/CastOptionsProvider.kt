/*
 * Builds the Google Cast options for the React Native Cast bridge. It sets the receiver
 * application id from the app manifest meta-data entry GOOGLE_CAST_APP_ID. If the entry cannot be
 * read, it falls back to an empty id.
 */
package com.solreno.wdt.googlecast

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.cast.framework.CastOptions
import com.reactnative.googlecast.GoogleCastOptionsProvider
import logging.Logger

class CastOptionsProvider : GoogleCastOptionsProvider() {

    private fun readCastAppId(context: Context): String? {
        return try {
            // API 33 and later need the ApplicationInfoFlags overload of getApplicationInfo; older
            // levels take the plain int flags overload.
            val metaData = if (Build.VERSION.SDK_INT > 32) {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                ).metaData
            } else {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                ).metaData
            }
            // A missing key gives null, which getCastOptions turns into an empty string. A null
            // metaData bundle throws here and is caught below.
            metaData.getString("GOOGLE_CAST_APP_ID")
        } catch (e: Exception) {
            // Any lookup failure is logged and yields an empty string instead of propagating.
            Logger.e("GOOGLE_CAST_APP_ID error: %s", e.message)
            ""
        }
    }

    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId(readCastAppId(context).orEmpty())
            .build()
    }
}
