/*
 * Holds mutable counts, transferred bytes, device type, correlation id and timing for one report.
 * Every field has a default, so it can be created empty and filled in later.
 */
package com.selrovik.keystone.android.upload.model

import com.selrovik.keystone.android.upload.upload.enums.DeviceType

data class LocalyticsParams(
  var totalCount: Int = 0,
  var imagesCount: Int = 0,
  var videosCount: Int = 0,
  var transferredSize: Long = 0,
  var isCamera: Boolean = false,
  var deviceType: DeviceType = DeviceType.getDefault(),
  var correlationId: String = "",
  var startTime: Long = 0,
  var duration: Long = 0
)
