package com.solreno.wdt.photoview

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

/**
 * Data sources for the video player: local files and content URIs, and HTTP with the given
 * headers on every request.
 */
object DataSourceProvider {
    fun createDataSourceFactory(
        context: Context,
        bandwidthMeter: DefaultBandwidthMeter?,
        headers: Map<String, String>
    ): DataSource.Factory {
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(headers)
            .setTransferListener(bandwidthMeter)
        return DefaultDataSource.Factory(context, http).setTransferListener(bandwidthMeter)
    }
}
