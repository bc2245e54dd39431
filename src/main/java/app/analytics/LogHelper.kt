package app.analytics

import android.content.Context
import android.content.pm.PackageManager
import app.thumbnail.UploadUtil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import logging.Logger

/**
 * The Sumo Logic sink: every record is appended to the app's log file and, when the manifest names
 * a collector (meta-data SUMO_LOGIC_URL), posted to it.
 */
object LogHelper {
    private val sender = Executors.newSingleThreadExecutor()
    private var logFile: File? = null

    /** The collector's address; empty keeps the records in the log file only. */
    var collectorUrl = ""

    fun init(context: Context) {
        logFile = File(getLogFilePath(context))
        try {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            collectorUrl = info.metaData?.getString("SUMO_LOGIC_URL") ?: ""
        } catch (e: Exception) {
            Logger.e("LogHelper init: %s", e.message)
        }
    }

    fun getLogFilePath(context: Context): String = File(context.filesDir, "sumo.log").absolutePath

    fun formatTimestamp(time: Long): String = UploadUtil.formatTimestamp(time)

    /**
     * A stable stand-in for a user, device or file name: the hex SHA-256 of the value, "" for "".
     */
    fun anonymize(context: Context, value: String): String {
        if (value.isEmpty()) return ""
        return MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun formatUserId(context: Context, userId: String): String = userId

    fun submit(logInfo: LogInfo, context: Context) {
        submitPayload(context, SumoLogBuilder().withFullDetails().toJsonString(logInfo, context))
    }

    fun submitPayload(context: Context, payload: String) {
        val file = logFile ?: File(getLogFilePath(context))
        val url = collectorUrl
        sender.execute {
            try {
                file.appendText(payload + "\n")
                if (url.isNotEmpty()) post(url, payload)
            } catch (e: Exception) {
                Logger.e("Sumo log not sent: %s", e.message)
            }
        }
    }

    private fun post(url: String, payload: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 120000
            connection.readTimeout = 120000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(payload.toByteArray()) }
            if (connection.responseCode / 100 != 2) Logger.e("Sumo collector answered %s", connection.responseCode)
        } finally {
            connection.disconnect()
        }
    }
}
