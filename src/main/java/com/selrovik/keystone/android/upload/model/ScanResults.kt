/*
 * Holds image, video, pending and total counts together with one UploadParams instance.
 */
package com.selrovik.keystone.android.upload.model

data class ScanResults(
  val imagesCount: Int,
  val videosCount: Int,
  val pendingCount: Int,
  val totalCount: Int,
  val params: UploadParams
)
