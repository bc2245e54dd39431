/*
 * Callback contract that receives a context, an upload's UploadParams and an UploadStrategy for
 * each file event.
 */
package app.upload.bridge

import app.upload.UploadStrategy

import android.content.Context

import com.selrovik.keystone.android.upload.model.UploadParams

interface FileEventHandler {
    fun handleFileEvent(
        context: Context,
        params: UploadParams,
        fileIdEventLabel: UploadStrategy
    )

}
