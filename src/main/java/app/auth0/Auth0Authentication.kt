/*
 * Exchanges the stored refresh token for a new access token by POSTing a form-encoded
 * refresh_token grant to the account's auth domain at /oauth/token. A JSON parse error or an I/O
 * error is retried once by calling itself again with allowRetry set to false. A second failure
 * throws CodedException with code 0. A non-200 status throws UrlRequestException. A successful
 * response without an access_token field returns an empty string.
 */
package app.auth0

import android.content.Context
import app.errors.CodedException
import app.errors.UrlRequestException
import logging.Logger
import http.HttpRequests
import com.selrovik.keystone.android.upload.model.AccountHelper
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException

object Auth0Authentication {

    fun refreshAccessToken(context: Context, allowRetry: Boolean): String {
        Logger.d("Auth0Authentication refreshAccessToken")
        val clientId = AccountHelper.getClientId(context)
        // The auth domain must be present; the non-null assertion throws when AccountHelper
        // returns null.
        val domain = AccountHelper.getAuthDomain(context)!!
        val url = "https://$domain/oauth/token"
        val form = "grant_type=refresh_token&client_id=%s&refresh_token=%s".format(clientId, TokenStore.getRefreshToken(context))
        try {
            val urlConnection = (URL(url).openConnection() as HttpsURLConnection).apply {
                setRequestProperty("content-type", "application/x-www-form-urlencoded")
                readTimeout = 60_000
                connectTimeout = 60_000
                doOutput = true
                requestMethod = "POST"
            }
            val status = HttpRequests.sendForm(urlConnection, form)
            // Any status other than 200 is reported with the server's error body and the request
            // URL.
            if (status != HttpsURLConnection.HTTP_OK) {
                throw UrlRequestException(status,
                        "[SolrenoAuthentication] refreshAccessToken failed. Error message: ${HttpRequests.readErrorMessage(urlConnection)}", url)
            } else
                return HttpRequests.readJson(urlConnection.inputStream).optString("access_token", "")
        } catch (e: JSONException) {
            Logger.d("Auth0Authentication refreshAccessToken ${e.message}")
            // With allowRetry false the error is thrown instead of recursing, so at most two
            // requests are made per call.
            if (!allowRetry)
                throw CodedException(0, e.message)
            Logger.d("Auth0Authentication refreshAccessToken - retry")
            return refreshAccessToken(context, false)
        } catch (e: IOException) {
            Logger.d("Auth0Authentication refreshAccessToken  ${e.message}")
            if (!allowRetry)
                throw CodedException(0, e.message)
            Logger.d("Auth0Authentication refreshAccessToken - retry")
            return refreshAccessToken(context, false)
        }
    }
}
