/*
 * Stage labels for an upload item, listed from PREPARING to UPLOADING.
 */
package com.selrovik.keystone.android.upload.model

enum class UploadItemStatus {
    PREPARING,
    WAITING,
    PENDING,
    HASHING,
    HASHED,
    UPLOADING
}
