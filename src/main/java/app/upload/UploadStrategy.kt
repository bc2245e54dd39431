package app.upload

import android.content.Context
import com.selrovik.keystone.android.upload.model.UploadParams

/**
 * Interface for the upload strategies.
 */
interface UploadStrategy {

    /**
     * Gets the task ID for the file specified in the parameters.
     *
     * @param context App context.
     * @param params Parameters for the upload.
     * @param jobTag Tag of the current running job.
     */
    fun getTaskId(context: Context, params: UploadParams, jobTag: String): String?

    /**
     * Uploads a file to the cloud device.
     *
     * @param context App context.
     * @param params Parameters for the upload.
     * @param callback Callback to check if the upload is cancelled.
     */
    fun execute(context: Context, params: UploadParams, callback: CancelCheck)

    /**
     * Tries to finish a retried upload without sending the file again.
     *
     * @return True if the file needs no further upload.
     */
    fun upload(context: Context, params: UploadParams): Boolean

    /**
     * Checks whether the item can proceed with the upload.
     *
     * @param context App context.
     * @param params Parameters of the task to check.
     */
    fun canProceed(context: Context, params: UploadParams): Boolean
}
