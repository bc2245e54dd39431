/*
 * Turns failures from uploads, import preparation and auto-backup scans into log lines and
 * analytics events. It also triggers side effects: route resets, token refresh, restarting,
 * stopping or disabling auto backup, and marking tasks as uploaded. handleUploadException,
 * onImportPreparingException and onAutoBackupException branch first on exception type, then on the
 * HTTP code of a DetailedException. Where a boolean is returned, it goes back to the caller as the
 * decision. Text sent to analytics passes through maskSensitiveMessage, and several branches write
 * into the shared UploadParams (responseCode, accessToken, fileUploadId, corId,
 * resolveNameConflict).
 */
package app.thumbnail

import android.content.Context
import analytics.UploadAnalytics
import app.auth0.TokenStore
import app.route.UploadRouteManager
import app.errors.DetailedException
import app.errors.FileReadException
import app.errors.MissingFileException
import logging.Logger
import app.upload.AutoBackupUploadManager
import app.upload.UploadStrategy
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadParams
import java.net.HttpURLConnection
import java.util.regex.Pattern

object UploadErrorHandler {

    /**
     * Matches any 8-4-4-4-12 run of characters joined by dashes ([\d\D] accepts any character), or
     * four dot-separated groups of one to three digits.
     */
    private val SENSITIVE_DATA_PATTERN =
        Pattern
            .compile("([\\d\\D]{8}-[\\d\\D]{4}-[\\d\\D]{4}-[\\d\\D]{4}-[\\d\\D]{12})|\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")

    /**
     * Handles a 409 name clash. A fresh correlation ID is set first, then canProceed decides
     * whether the server file is the same one; if so, the clash is logged and false is returned.
     * Otherwise the first call sets resolveNameConflict and returns true. A later call for an auto
     * upload with that flag set records the task as uploaded and returns false, which ends the
     * repeated conflicts. Any exception is logged and yields true.
     */
    private fun resolveSameNameFile(
        context: Context,
        reSTWrapper: UploadStrategy,
        params: UploadParams
    ): Boolean {
        try {
            params.corId = UploadUtil.generateCorId(context, params)
            return if (reSTWrapper.canProceed(context, params)) {
                val message = "File already exists: Both files are same."
                Logger.debug(message)
                UploadAnalytics.logEvent(
                    context, params, UploadEvent(
                        UploadEvent.EventType.SEARCH_ERROR_ALREADY_EXISTS, message
                    )
                )
                false
            } else {
                Logger.debug("Same file name, but different in content")
                if (params.isAutoUpload && params.resolveNameConflict) {
                    val message =
                        "Same file name, but different in content. " + "Preventing 409 RestSdkError infinite loop"
                    UploadAnalytics.logEvent(
                        context, params, UploadEvent(
                            UploadEvent.EventType.SEARCH_ERROR_SAME_NAME, message
                        )
                    )
                    /* store this file as uploaded */
                    AutoBackupUploadManager.getInstance(context).recordUploadedFile(params.taskId)
                    false
                } else {
                    val message = "Same file name, but different in content."
                    UploadAnalytics.logInfoEvent(
                        context, params, UploadEvent(
                            UploadEvent.EventType.SEARCHED, message
                        )
                    )
                    params.resolveNameConflict = true
                    true
                }
            }
        } catch (e: Exception) {
            UploadAnalytics.logEvent(
                context, params, UploadEvent(
                    UploadEvent.EventType.SEARCH_ERROR, e.message
                )
            )
        }
        return true
    }

    /**
     * For 503 it resets auto-backup route settings and returns an empty string, so the caller
     * falls back to its generic text. For 401 it returns the token-handling message. Any other
     * code gets a message with the URL, code and server message.
     */
    private fun describeBackupError(
        context: Context,
        detailedException: DetailedException,
        params: UploadParams
    ): String {
        var result = ""
        val code = detailedException.code
        when (code) {
            HttpURLConnection.HTTP_UNAVAILABLE -> {
                UploadRouteManager.getInstance(context).resetSettingsFor(true, false)
                UploadAnalytics.logSumoLogicMessage(
                    context, SumoLogicMessage.AUTO_BACKUP_RESET, ""
                )
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                result = handleExpiredToken(context, params, detailedException.url)
            }
            else -> result =
                "Auto Backup won't start: " + "RestSDKException in URL: " + detailedException.url +
                        ", ErrorCode: " + code + ", ErrorMessage:" + detailedException.message
        }
        return result
    }

    /**
     * Stores the token from TokenStore.getAccessToken into params and returns a message for the
     * outcome. A failed fetch is reported with the URL, the exception's cause and its message
     * instead of being thrown. Only describeBackupError uses the returned text.
     */
    private fun handleExpiredToken(
        context: Context,
        params: UploadParams,
        url: String
    ): String {
        return try {
            params.accessToken = TokenStore.getAccessToken(
                context, true
            )
            "Auto Backup won't start: token expired"
        } catch (e: Exception) {
            "Auto Backup won't start: URL: " + url + " in Class " +
                    e.cause + ": " + e.message
        }
    }

    /**
     * Null or empty input becomes "NA". Masking runs only when analytics is enabled; otherwise the
     * message is returned unchanged. Every SENSITIVE_DATA_PATTERN match is replaced by
     * "<private>".
     */
    private fun maskSensitiveMessage(
        context: Context,
        message: String?
    ): String {
        var resultMessage = message
        if (message == null || message.isEmpty()) {
            resultMessage = "NA"
        } else if (UploadAnalytics.isAnalyticsEnabled(context)) {
            val matcher = SENSITIVE_DATA_PATTERN.matcher(resultMessage)
            while (matcher.find()) {
                resultMessage = matcher.replaceAll("<private>")
            } /* Replace the name that follows '=' with its display name */
            // The text after the first '=' is cut to name.ext when a ';' follows it, and that name
            // is swapped for its display name. Example: "id=photo.jpg;size=3" yields "photo.jpg".
            // Without that shape, the whole remainder is replaced.
            val credentialIdNamePos =
                resultMessage!!.indexOf('=')
            if (credentialIdNamePos != -1) {
                var credentialIdName =
                    resultMessage.substring(credentialIdNamePos + 1)
                credentialIdName =
                    credentialIdName.replaceFirst("^([^=]+\\.[^=]{3,4});.*$".toRegex(), "$1")
                if (credentialIdName.isNotEmpty()) {
                    resultMessage =
                        resultMessage.replace(
                            credentialIdName,
                            UploadAnalytics.getDisplayName(context, credentialIdName)
                        )
                }
                /* Replace the file name before ": open failed" with its display name */
            } else {
                // The text before ": open failed" is cut to its last path segment and replaced by
                // its display name. Example: "/dir/a.jpg: open failed" gives "a.jpg". A prefix
                // with no '/' or no '.' after it is kept whole.
                val filenamePos = resultMessage.indexOf(": open failed")
                if (filenamePos != -1) {
                    var filename = resultMessage.substring(0, filenamePos)
                    filename = filename.replaceFirst("^.*/((.*)\\..*)$".toRegex(), "$1")
                    if (filename.isNotEmpty()) {
                        resultMessage =
                            resultMessage.replace(
                                filename,
                                UploadAnalytics.getDisplayName(context, filename)
                            )
                    }
                }
            }
        }
        return resultMessage ?: "NA"
    }

    /**
     * 401 and 503 return true at once without logging: 401 updates params.accessToken and 503
     * resets import route settings. Every other case records or builds the error, logs it, and
     * sends the masked text to analytics with the parameter details appended after it. It then
     * returns false.
     */
    fun onImportPreparingException(
        context: Context,
        exception: Exception,
        params: UploadParams
    ): Boolean {
        var errorMsg = "Import won't start: "
        var errorParams = ""
        if (exception is DetailedException) {
            val httpCode = exception.code
            if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                handleExpiredToken(context, params, exception.url)
                return true
            }
            if (httpCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                UploadRouteManager.getInstance(context).resetSettingsFor(false, false)
                return true
            }
            params.responseCode = httpCode
            errorMsg = "Import won't start: " + "RestSDKException in URL: " + exception.url +
                    ", ErrorCode: " + httpCode + ", ErrorMessage:" + exception.message
            // extra is appended after the request parameters only when it is non-empty.
            errorParams = if (exception.extra.isEmpty()) exception.params else exception.params + ", " + exception.extra
        }
        if (exception !is DetailedException) {
            errorMsg += exception.javaClass
            if (exception.message != null) {
                errorMsg += ": " + exception.message
            }
        }
        Logger.error(errorMsg)
        Logger.error("processImportPreparingException $errorMsg")
        UploadAnalytics.logSumoLogicError(
            context,
            SumoLogicMessage.IMPORT_PREPARING_ERROR.toString(),
            maskSensitiveMessage(context, errorMsg) + errorParams,
            params
        )
        return false
    }

    /**
     * A DetailedException is described by describeBackupError; any other exception resets
     * auto-backup route settings. When that leaves no message (any other exception, or a 503), the
     * text is built from the exception class and message.
     */
    fun onAutoBackupException(context: Context, exception: Exception, params: UploadParams) {
        var errorMsg = ""
        var errorParams = ""
        if (exception is DetailedException) {
            errorMsg = describeBackupError(context, exception, params)
            errorParams = if (exception.extra.isEmpty()) exception.params else exception.params + ", " + exception.extra
        } else {
            UploadRouteManager.getInstance(context).resetSettingsFor(true, false)
            UploadAnalytics.logSumoLogicMessage(context, SumoLogicMessage.AUTO_BACKUP_RESET, "")
        }
        if (errorMsg.isEmpty()) {
            errorMsg += "Auto Backup won't start: " + exception.javaClass
            if (exception.message != null) {
                errorMsg += ": " + exception.message
            }
        }
        Logger.error(errorMsg)
        UploadAnalytics.logSumoLogicError(
            context,
            SumoLogicMessage.SCAN_FOLDERS_ERROR.toString(),
            maskSensitiveMessage(context, errorMsg) + errorParams,
            params
        )
    }

    /**
     * For a DetailedException, the HTTP code is saved in params and drives the result.
     * MissingFileException and FileReadException mark auto-upload tasks as uploaded, log, and
     * return false. Any other exception is logged masked, resets route settings and returns true.
     */
    fun handleUploadException(
        context: Context,
        exception: Exception,
        params: UploadParams,
        reSTWrapper: UploadStrategy
    ): Boolean {
        var message: String?
        if (exception is DetailedException) {
            val code = exception.code
            params.responseCode = code
            Logger.logException(exception)
            message = exception.message
            when (code) {
                HttpURLConnection.HTTP_NOT_FOUND
                -> if (message!!.contains("\"key\":\"parentNotFound\"")) {
                    if (params.isAutoUpload) {
                        UploadUtil.restartAutoBackup(
                            context, AccountHelper.getAutoBackupDeviceId(context)
                        )
                    }
                    return false
                } else {
                    params.fileUploadId = ""
                    return true
                }
                HttpURLConnection.HTTP_BAD_REQUEST // 400
                -> {
                    // fileInTrash is handled like parentNotFound; other 400s return true with
                    // params untouched.
                    if (message!!.contains("\"key\":\"fileInTrash\"")) {
                        if (params.isAutoUpload) {
                            UploadUtil.restartAutoBackup(
                                context, AccountHelper.getAutoBackupDeviceId(context)
                            )
                        }
                        return false
                    } else {
                        return true
                    }
                }
                HttpURLConnection.HTTP_FORBIDDEN -> {
                    // After updating the stopped state, this returns true only for auto uploads.
                    UploadUtil.updateAutobackupStopped(context, params.isAutoUpload)
                    return params.isAutoUpload
                }
                // When the device API version is empty or below the threshold, the clash goes to
                // resolveSameNameFile; otherwise false is returned.
                HttpURLConnection.HTTP_CONFLICT -> if (!FileHashHelper.isApiVersionSupported(
                        params.deviceApiVersion
                    )
                ) {
                    return resolveSameNameFile(context, reSTWrapper, params)
                } else { // Skip file
                    return false
                }
                // 500
                HttpURLConnection.HTTP_INTERNAL_ERROR -> return true
                // 507 disables auto backup for auto uploads and always returns false.
                507 -> {
                    if (params.isAutoUpload) {
                        UploadUtil.disableAutoBackup(context)
                    }
                    return false
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    handleExpiredToken(context, params, exception.url)
                    return true
                }
                HttpURLConnection.HTTP_UNAVAILABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT
                -> {
                    // 503 and 504 both reset routes for the current upload kind and return true.
                    UploadRouteManager.getInstance(context).resetSettingsFor(params.isAutoUpload, false)
                    UploadAnalytics.logSumoLogicMessage(
                        context, SumoLogicMessage.AUTO_BACKUP_RESET, ""
                    )
                    return true
                }
                else -> return false
            }
        } else if (exception is MissingFileException) {
            if (params.isAutoUpload) {
                AutoBackupUploadManager.getInstance(context)
                    .recordUploadedFile(params.taskId)
            }
            // With analytics enabled, the URI is replaced by its display name in the message.
            message = if (UploadAnalytics.isAnalyticsEnabled(context)) {
                "The requested file " + UploadAnalytics.getDisplayName(
                    context, params.fileUri
                ) + " is not exist on device anymore"
            } else {
                "The requested file " + params.fileUri + " is not exist on device anymore"
            }
            Logger.error(message)
            UploadAnalytics.logEvent(
                context, params, UploadEvent(
                    UploadEvent.EventType.PREPARED_ERROR, message
                )
            )
            return false
        } else if (exception is FileReadException) {
            if (params.isAutoUpload) {
                AutoBackupUploadManager.getInstance(context)
                    .recordUploadedFile(params.taskId)
            }
            message = "File read error. " + "Error message: " + maskSensitiveMessage(
                context, exception.message
            )
            UploadAnalytics.logEvent(
                context, params, UploadEvent(
                    UploadEvent.EventType.PREPARED_ERROR, message
                )
            )
            return false
        }
        message = "Upload exception. " + exception.javaClass + " " +
                "Error message: " + maskSensitiveMessage(context, exception.message)
        Logger.error(message)
        UploadAnalytics.logEvent(
            context, params, UploadEvent(
                UploadEvent.EventType.ERROR, message
            )
        )
        UploadRouteManager.getInstance(context).resetSettingsFor(params.isAutoUpload, false)
        return true
    }

}
