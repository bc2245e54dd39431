/*
 * Action names for the upload service; UploadService compares intent actions against their
 * toString() values.
 */
package com.selrovik.keystone.android.upload.upload.enums

/**
 * Upload service extra values
 */
enum class AutoBackupServiceExtra {
    START_AUTOBACKUP,
    RESTART_AUTOBACKUP,
    CANCEL_UPLOADS,
    CURRENT_DEVICE_ID,
    RESET_ROUTES,
    GET_CAMERA_ITEMS,
    STOP_AUTOBACKUP,
    RESTORE_AUTOBACKUP
}
