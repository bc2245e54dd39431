/*
 * Keeps the access token in memory and persists both access and refresh tokens in private shared
 * preferences named TOKEN_PERSIST. clear, getAccessToken and setRefreshToken each run their work
 * through UploadUtil.runBlockingOperation with the one shared mutex. An access token is looked up
 * in memory first, then in preferences, and only then refreshed through AuthFacade. A refreshed
 * token is written back to preferences. getRefreshToken reads preferences without taking the
 * mutex.
 */
package app.auth0

import android.content.Context
import android.content.SharedPreferences
import app.thumbnail.UploadUtil
import kotlinx.coroutines.sync.Mutex

object TokenStore {

    private var preferences: SharedPreferences? = null
    private var accessToken: String = ""
    private val mutex = Mutex()

    private fun clearTokens(context: Context){
        accessToken = ""
        writePreference(context, "ACCESS_TOKEN", "")
        writePreference(context, "REFRESH_TOKEN", "")
    }

    fun clear(context: Context){
        UploadUtil.runBlockingOperation(mutex) {clearTokens(context) }
    }

    fun getAccessToken(context: Context, forceRefresh: Boolean = false, allowRetry: Boolean = false): String {
        UploadUtil.runBlockingOperation(mutex) { loadAccessToken(forceRefresh, context, allowRetry) }
        return accessToken
    }

    /**
     * Example: with forceRefresh false, an empty cache and an empty stored ACCESS_TOKEN, this ends
     * in a network fetch; forceRefresh true always fetches.
     */
    private fun loadAccessToken(forceRefresh: Boolean, context: Context, allowRetry: Boolean){
        if (forceRefresh)
            fetchAccessToken(context, allowRetry)
        else {
            if (accessToken.isEmpty()) {
                accessToken = readPreference(context, "ACCESS_TOKEN") ?: ""
                if (accessToken.isEmpty())
                    fetchAccessToken(context, allowRetry)
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun readPreference(context: Context, key: String): String? =
            getPreferences(context)!!.getString(key, "")

    private fun getPreferences(context: Context): SharedPreferences? {
        // The preferences from the first context passed in are cached and reused for every later
        // call.
        if (preferences == null)
            preferences = context.getSharedPreferences("TOKEN_PERSIST", Context.MODE_PRIVATE)
        return preferences
    }

    @Suppress("SameParameterValue")
    private fun writePreference(context: Context, key: String, value: String) {
        // commit() writes synchronously, so the token is on disk before the locked block ends.
        getPreferences(context)!!.edit().putString(key, value).commit()
    }

    fun getRefreshToken(context: Context) =
            readPreference(context, "REFRESH_TOKEN")

    fun setRefreshToken(refreshToken: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveRefreshToken(context, refreshToken) }
    }

    private fun saveRefreshToken(context: Context, tokenValue: String) {
        writePreference(context, "REFRESH_TOKEN", tokenValue)
    }

    /**
     * An empty token from the refresh is stored as well, so the next non-forced call finds nothing
     * and fetches again.
     */
    private fun fetchAccessToken(context: Context, allowRetry: Boolean) {
        accessToken = AuthFacade.refreshAccessToken(context, allowRetry)
        writePreference(context, "ACCESS_TOKEN", accessToken)
    }
}
