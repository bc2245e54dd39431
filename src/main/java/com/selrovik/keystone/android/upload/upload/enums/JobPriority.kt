/*
 * Priority value for each kind of upload job, from autobackup to extension.
 */
package com.selrovik.keystone.android.upload.upload.enums

/**
 * lists job priorities
 *
 */
enum class JobPriority(val priority: Int)  {
    AUTOBACKUP (100),
    MANUAL (200),
    MY_CLOUD_EXTENSION (300);
}
