/*
 * Analytics action kinds marking the start and finish of automatic and manual uploads, each with a
 * fixed title.
 */
package com.selrovik.keystone.android.upload.model

enum class LocalyticsActionType(val title: String) {
    START_AUTO_UPLOAD("Action start auto upload"),
    FINISH_AUTO_UPLOAD("Action finish auto upload"),
    START_MANUAL_UPLOAD("Action manual upload"),
    FINISH_MANUAL_UPLOAD("Action finish manual upload")
}
