/*
 * Labels the origin of an upload with a short suffix string.
 */
package com.selrovik.keystone.android.upload.model

enum class CorIdType(var suffix: String) {
  AUTOBACKUP("ab"),
  MANUAL_UPLOAD("mu"),
  SHARED_EXTENSION("ex"),
  CONTENT("cn");

  companion object {
    fun fromParams(params: UploadParams): CorIdType {
      // If both flags are set, auto upload wins over the extension upload. fromParams never
      // returns CONTENT.
      if (params.isAutoUpload) {
        return AUTOBACKUP
      } else if (params.isMyCloudExtensionUpload) {
        return SHARED_EXTENSION
      }
      return MANUAL_UPLOAD
    }
  }
}
