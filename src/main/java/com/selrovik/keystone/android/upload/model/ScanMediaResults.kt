/*
 * Holds media scan output: parameters keyed by string, file ids, and image and video counts.
 */
package com.selrovik.keystone.android.upload.model

data class ScanMediaResults(
  val files: Map<String, UploadParams>,
  val fileIds: List<String>,
  val imagesCount: Int,
  val videosCount: Int
)
