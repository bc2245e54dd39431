package http

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.json.JSONObject

/**
 * The plain HttpURLConnection requests of the REST client and the sign-in: each device request
 * carries the bearer token and the correlation id, as MultipartUploader sets them.
 */
object HttpRequests {
    fun open(
        url: String,
        method: String,
        token: String?,
        corId: String?,
        connectTimeout: Int,
        readTimeout: Int
    ): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        this.connectTimeout = connectTimeout
        this.readTimeout = readTimeout
        if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
        if (!corId.isNullOrEmpty()) setRequestProperty("X-Correlation-ID", corId)
    }

    fun responseCode(connection: HttpURLConnection): Int = connection.responseCode

    /**
     * Writes the url-encoded form as the request body and returns the status code.
     */
    fun sendForm(connection: HttpURLConnection, form: String): Int {
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.responseCode
    }

    /**
     * The error body of a failed request, or "" when there is none.
     */
    fun readErrorMessage(connection: URLConnection): String =
        (connection as? HttpURLConnection)?.errorStream?.let { readText(it) } ?: ""

    fun readText(input: InputStream): String = input.bufferedReader().use { it.readText() }

    fun readJson(input: InputStream): JSONObject = JSONObject(readText(input))
}
