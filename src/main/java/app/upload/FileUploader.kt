package app.upload

import android.content.Context
import com.selrovik.keystone.android.upload.model.UploadParams
import logging.Logger
import rest.RestSdkWrapper
import strategy.UploadStrategyFactory

object FileUploader {

    /**
     * Uploads a file to the cloud device.
     *
     * @param context App context.
     * @param restWrapper REST SDK wrapper for the appropriate device.
     * @param params Parameters for the upload.
     * @param callback Callback to check if the upload is cancelled.
     */
    fun upload(
        context: Context,
        restWrapper: RestSdkWrapper,
        params: UploadParams,
        callback: CancelCheck
    ) {
        Logger.d("Uploading file %s", params.fileUri)
        // A strategy is built from these params on every call, so nothing carries over between
        // uploads. The callback goes to the strategy's upload.
        UploadStrategyFactory.create(context, params, restWrapper).upload(context, callback)
    }

    /**
     * Upgrades a file on the cloud device.
     *
     * @param context App context.
     * @param restWrapper REST SDK wrapper for the appropriate device.
     * @param params Parameters for the upgrade.
     * @param callback Callback to check if the upgrade is cancelled.
     */
    fun upgrade(
        context: Context,
        restWrapper: RestSdkWrapper,
        params: UploadParams,
        callback: CancelCheck
    ) {
        Logger.d("Upgrading file %s", params.fileUri)
        // Same strategy choice as upload, but the strategy's upgrade path runs instead.
        UploadStrategyFactory.create(context, params, restWrapper).upgrade(context, callback)
    }
}
