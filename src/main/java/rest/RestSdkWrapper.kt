/*
 * RestSdkWrapper implements UploadStrategy against a device's REST API and handles uploads,
 * retries and listing of the backup folder. The execute method refreshes the token and runs route
 * selection on the UploadParams. It then asks the device whether the same content hash is already
 * stored, and otherwise hands off to FileUploader. On a retry, upload and canProceed look for a
 * file with the same name and compare either its hash or its size. listUploadFiles resolves or
 * creates the backup folder, then reads its listing page by page into maps keyed by name, custom
 * value, size and date. Most GET calls go through makeRequest, which turns any non-200 status into
 * a DetailedException that carries the status code; callers treat a 404 as "not found".
 */
package rest

import app.auth0.TokenStore
import androidx.collection.LongSparseArray
import app.errors.CodedException
import app.errors.DetailedException
import app.errors.NetworkException
import http.HttpRequests
import logging.Logger
import app.route.UploadRouteManager
import app.thumbnail.CameraBackupScanner
import app.thumbnail.FileHashHelper
import app.thumbnail.UploadUtil
import app.upload.CancelCheck
import app.upload.FileUploader
import app.upload.UploadStrategy
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.ExistingFiles
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class RestSdkWrapper : UploadStrategy {

    companion object {
        /**
         * Kept in the companion, so every instance shares one client and its connection pool; it
         * stays null until getOrCreateClient first runs.
         */
        private var client: OkHttpClient? = null

        // Shared client, created lazily on first use
        private fun getOrCreateClient(): OkHttpClient? {
            if (client == null) {
                // Keeps at most 5 idle connections, each for up to 60 seconds, for the HEAD
                // requests in getTaskId.
                val builder = ConnectionPool(5, 60, TimeUnit.SECONDS)
                client = OkHttpClient.Builder().connectionPool(builder).build()
            }
            return client
        }
    }

    private val LOG_TAG = "RestSDKWrapper"

    /**
     * Path templates are appended to a device or service base URL, and each %s is filled in order
     * by String.format.
     */
    private val DEVICE_INFO_REQUEST_URL =
        "/sdk/v1/device?fields=id"
    private val FILES_REQUEST_URL = "/sdk/v2/files/"
    private val DEVICE_ROUTE_REQUEST_URL = "/device/v1/device/"
    private val DEVICE_NETWORK_REQUEST_URL = "/v1/device/%s/network"
    /**
     * The name placeholder is inserted as given, so callers must pass an already encoded name, as
     * encodeName produces.
     */
    private val SEARCH_BY_NAME_URL =
        "/sdk/v2/filesSearch/parentAndName?fields=id&parentID=%s&name=%s"

    /**
     * This differs from FILES_SEARCH_WITH_CUSTOM_FORMAT only by the custom field, which decides
     * whether searchFilesPage groups files by custom value.
     */
    private val FILES_SEARCH_URL_FORMAT =
        "/sdk/v2/filesSearch/parents?fields=id,image,pageToken,files.name,files.size," +
            "files.image&ids=%s&limit=%s"
    private val FILES_SEARCH_WITH_CUSTOM_FORMAT =
        "/sdk/v2/filesSearch/parents?fields=id,custom,image,pageToken,files.name," +
            "files.size,files.image&ids=%s&limit=%s"
    private val CUSTOM_ONLY_SEARCH_FORMAT =
        "/sdk/v2/filesSearch/parents?fields=id,custom,pageToken&ids=%s&limit=%s"

    private val CONTENT_HASH_URL_SEARCH =
        "/sdk/v2/filesSearch/parentAndContentHash?parentID=%s&contentHash=%s&checkOnly=true"

    /**
     * Kept as a String because it is substituted into the %s limit placeholder.
     */
    private val PAGE_LIMIT = "1000"

    /**
     * Timeouts are in milliseconds, as HttpRequests.open takes them.
     */
    private val CONNECTION_TIMEOUT = 60 * 1000
    private val READ_TIMEOUT = 60 * 1000

    /**
     * These shorter limits let a reachability probe give up after a few seconds instead of a full
     * minute.
     */
    private val CONNECTION_TIMEOUT_REACHABILITY = 10 * 1000
    private val READ_TIMEOUT_REACHABILITY = 5 * 1000

    /**
     * Creates the backup folder under the backup root with a multipart request whose header is a
     * JSON body from buildCreateFolderBody. Both timestamps are passed as 0, allowWrite adds the
     * directory mime type, and the empty optional field leaves out custom. params.corId is
     * replaced first; finishUpload is given another freshly generated id.
     */
    @Throws(IOException::class, DetailedException::class)
    private fun createUploadFolder(context: Context, params: UploadParams) {
        params.corId = UploadUtil.generateCorId(context, params)
        val multipartUploader = MultipartUploader(params)

        val fileManager = CameraBackupScanner.ScanHelper
        val header: String = buildCreateFolderBody(
            fileManager.getBackupName(),
            fileManager.getBackupRoot(context),
            0,
            0,
            true,
            ""
        )
        multipartUploader.setHeader(header)
        multipartUploader.finishUpload(UploadUtil.generateCorId(context, params))
    }

    /**
     * Reads one page of the upload folder's listing and then recurses once for each further page,
     * so the depth of the recursion equals the page count. Every file maps name to id in
     * imageFiles, and a later duplicate name overwrites the earlier one. In custom mode files are
     * grouped by custom value only; otherwise they are grouped by image date and by size, and
     * customFiles is left alone.
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class)
    private fun searchFilesPage(
        imageFiles: MutableMap<String, String>,
        customFiles: MutableMap<String, MutableList<String>>?,
        fileSizes: LongSparseArray<List<String>>,
        fileDates: LongSparseArray<List<String>>,
        deviceURL: String, accessToken: String, corId: String,
        uploadFolderId: String?, useCustomField: Boolean,
        pageToken: String
    ) {
        val formatString = if (useCustomField) FILES_SEARCH_WITH_CUSTOM_FORMAT else FILES_SEARCH_URL_FORMAT
        var urlPath = String.format(formatString, uploadFolderId, PAGE_LIMIT)

        // An empty token means the first page, so no pageToken parameter is added.
        if (pageToken.length > 0) {
            urlPath += "&pageToken=${pageToken}"
        }

        val response = requestWithDefaultTimeouts(
            deviceURL + urlPath,
            accessToken,
            corId,
            true
        )
        if (TextUtils.isEmpty(response)) {
            Logger.debug("filesSearch: Response is empty")
            // A generic Exception rather than DetailedException, so a 404 check in the caller does
            // not match it.
            throw Exception("filesSearch: Response is empty")
        }

        val jsonObject = JSONObject(response)
        if (jsonObject.has("files")) {
            val files = jsonObject.getJSONArray("files")
            for (fileNumber in 0 until files.length()) {
                val fileObject = files.getJSONObject(fileNumber)
                // optString and optLong give "" or 0 for missing fields, so files without a custom
                // value are grouped under "" and files without a size under 0.
                val fileId = fileObject.optString("id")
                val fileName = fileObject.optString("name")
                val custom = fileObject.optString("custom")
                val image = fileObject.optJSONObject("image")
                imageFiles.put(fileName, fileId)

                if (useCustomField && customFiles != null) {
                    var names = customFiles[custom]
                    // Look up names by custom field
                    if (names == null) {
                        names = mutableListOf<String>()
                    }
                    names.add(fileName)
                    customFiles.put(custom, names)
                } else {
                    // Look up names by date
                    if (image != null) {
                        val dateString = image.optString("date")
                        if (dateString.length > 0) {
                            // Files whose date string is empty or does not parse are left out of
                            // fileDates but still counted in fileSizes.
                            val date = UploadUtil.parseDate(dateString)
                            if (date != null) {
                                val dateTime = date.time
                                // The cast works because every list stored here was created as a
                                // mutableListOf.
                                var names = fileDates.get(dateTime) as MutableList<String>?
                                if (names == null) {
                                    names = mutableListOf<String>()
                                }
                                names.add(fileName)
                                fileDates.put(dateTime, names)
                            }
                        }
                    }

                    // Look up names by size.
                    val fileSize = fileObject.optLong("size")
                    var names = fileSizes.get(fileSize) as MutableList<String>?
                    if (names == null) {
                        names = mutableListOf<String>()
                    }
                    names.add(fileName)
                    fileSizes.put(fileSize, names)
                }
            }

            // Continue searching if there is more files on server
            if (jsonObject.has("pageToken")) {
                val token = jsonObject.optString("pageToken")
                if (token.length > 0) {
                    searchFilesPage(
                        imageFiles,
                        customFiles,
                        fileSizes,
                        fileDates,
                        deviceURL,
                        accessToken,
                        corId,
                        uploadFolderId,
                        useCustomField,
                        token
                    )
                }
            }
        }
    }

    @Throws(IOException::class, JSONException::class, DetailedException::class)
    private fun getUploadFolderId(context: Context, params: UploadParams): String {
        // Throws NullPointerException unless initUploadParams (or route selection) has already set
        // the URL and token.
        val deviceURL = params.deviceURL!!
        val accessToken = params.accessToken!!
        val fileManager = CameraBackupScanner.ScanHelper
        // URLEncoder writes spaces as "+", so they become %20; a literal "+" is already encoded as
        // %2B and is not touched. Example: "Camera Roll" becomes "Camera%20Roll".
        var uploadFolderName = URLEncoder.encode(fileManager.getBackupName(), "UTF-8")
        uploadFolderName = uploadFolderName.replace("+", "%20")
        // Gives "" when the response has no id; a 404 from the device arrives as a
        // DetailedException, which getOrCreateUploadFolder relies on.
        return findFileId(
            deviceURL,
            accessToken,
            uploadFolderName,
            fileManager.getBackupRoot(context),
            UploadUtil.generateCorId(context, params)
        )
    }

    /**
     * Verify if a file with same hash exists on server or not.
     */
    private fun checkContentExists(params: UploadParams): Boolean {
        try {
            val deviceURL: String = params.deviceURL!!
            val urlPath = String.format(
                CONTENT_HASH_URL_SEARCH,
                params.targetFolderId,
                params.hash
            )
            val response = deviceURL + urlPath
            val connection = HttpRequests.open(
                response,
                "GET",
                params.accessToken,
                params.corId,
                CONNECTION_TIMEOUT,
                READ_TIMEOUT
            )
            val responseCode = HttpRequests.responseCode(connection)
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Custom-field grouping is used only when FileHashHelper accepts the device's firmware and API
     * version.
     */
    private fun shouldUseFolderSearch(params: UploadParams): Boolean {
        val supported = FileHashHelper
            .isSyncVersionSupported(params.deviceFirmware, params.deviceApiVersion)
        return supported
    }

    /**
     * Only 200 is accepted; every other status, 204 included, throws DetailedException with that
     * code and the device's error text. With attachData false the body is never read and "" is
     * returned.
     */
    @Throws(DetailedException::class, IOException::class)
    private fun makeRequest(
        urlPath: String,
        accessToken: String?,
        connectionTimeout: Int,
        readTimeout: Int,
        corId: String,
        attachData: Boolean
    ): String {
        val connection = HttpRequests.open(
            urlPath,
            "GET",
            accessToken,
            corId,
            connectionTimeout,
            readTimeout
        )
        val responseCode = HttpRequests.responseCode(connection)
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw DetailedException(
                responseCode, "[RestSDKWrapper] makeRequest: Request failed for URL: " +
                        urlPath + "; Error message: " + HttpRequests.readErrorMessage(connection), urlPath
            )
        }
        val responseString = if (attachData) HttpRequests.readText(connection.getInputStream()) else ""
        return responseString
    }

    @Throws(DetailedException::class, IOException::class)
    private fun requestWithDefaultTimeouts(
        urlPath: String,
        accessToken: String?,
        corId: String,
        attachData: Boolean
    ): String {
        return makeRequest(
            urlPath,
            accessToken,
            CONNECTION_TIMEOUT,
            READ_TIMEOUT,
            corId,
            attachData
        )
    }

    /**
     * The access token is always reloaded from TokenStore, even when route selection is then
     * skipped.
     */
    private fun initUploadParams(
        context: Context,
        params: UploadParams,
        force: Boolean
    ) {
        val accessToken = TokenStore.getAccessToken(context)
        params.accessToken = accessToken
        val alreadyHasRoute = !params.deviceURL.isNullOrEmpty()
        // Route selection runs when forced or when no device URL is set yet. execute forces it,
        // and getOrCreateUploadFolder reuses an existing route.
        val shouldRunRouteSelection = force || !alreadyHasRoute
        if (!shouldRunRouteSelection) {
            return
        }
        UploadRouteManager.getInstance(context).runSelection(params)
    }

    /**
     * Forces route selection, then takes one of three paths: the hash upgrade, a skip when the
     * same content is already on the device, or an upload.
     */
    @Throws(IOException::class, JSONException::class, CodedException::class)
    override fun execute(
        context: Context,
        params: UploadParams,
        callback: CancelCheck
    ) {
        this.initUploadParams(context, params, true)
        // The upgrade path skips the content-hash check entirely.
        if (params.isNeedHashUpgrade) {
            FileUploader.upgrade(
                context,
                this,
                params,
                callback
            )
        } else {
            val tryUpload = FileHashHelper.isApiVersionSupported(params.deviceApiVersion)

            // Verify if the same content exists on server
            if (tryUpload && checkContentExists(params)) {
                return
            }

            // A first attempt uploads directly; a retry uploads only if UploadUtil.tryRestUpload
            // returns false. Example: retryCount 2 with tryRestUpload true means no upload. A
            // negative retryCount matches neither branch and also skips the upload.
            if (params.retryCount == 0 ||
                params.retryCount > 0 && !UploadUtil.tryRestUpload(
                    context,
                    this,
                    params
                )
            ) {
                FileUploader.upload(
                    context,
                    this,
                    params,
                    callback
                )
            }
        }
    }

    /**
     * Looks up the file by its encoded name in params.targetFolderId; an empty id means no such
     * file and gives false. Otherwise the device's copy is compared by hash or by size.
     * params.corId must already be set.
     */
    @Throws(IOException::class, JSONException::class, CodedException::class)
    override fun canProceed(context: Context, params: UploadParams): Boolean {
        val deviceURL = params.deviceURL!!
        val accessToken = params.accessToken!!
        val filename = params.name
        val uploadFolderId: String = params.targetFolderId
        val corId = params.corId!!
        val fileUploadID: String = findFileId(deviceURL, accessToken, encodeName(filename), uploadFolderId, corId)
        if (fileUploadID.isEmpty()) return false
        val deviceHashSupported = AccountHelper.getDeviceHashSupported(context)
        return isSameFileOnServer(params, fileUploadID, deviceHashSupported)
    }

    /**
     * On a retry, the file counts as uploaded when the device already holds the same file under
     * its name.
     */
    override fun upload(context: Context, params: UploadParams): Boolean = try {
        canProceed(context, params)
    } catch (e: DetailedException) {
        // A 404 means the name was not found, so the retry falls through to a normal upload; other
        // status codes and I/O errors go to the caller.
        if (e.code != HttpURLConnection.HTTP_NOT_FOUND) throw e
        false
    }

    /**
     * Sends a HEAD request for the file's content at the given resolution and returns the ETag
     * header. Any failure, non-success status, or missing or empty ETag falls back to
     * UploadUtil.getSessionId(), so only that fallback can make the result null.
     */
    override fun getTaskId(
        context: Context,
        params: UploadParams,
        resolution: String
    ): String? {
        var responseETag: String? = null
        var response: Response? = null
        try {
            val deviceURL: String? = params.deviceURL
            val urlPath = String.format(
                "/sdk/v3/files/%s/content?size=%s&tempSizeMax=1024",
                params.fileUploadId,
                resolution
            )
            val url = URL(deviceURL + urlPath)
            val client: OkHttpClient = getOrCreateClient()!!
            val request = Request.Builder()
                .head()
                .url(url)
                .addHeader("Accept", "*/*")
                .addHeader(
                    "X-Correlation-ID",
                    UploadUtil.generateCorId(context, params)
                )
                .addHeader(
                    "Authorization",
                    "Bearer " + params.accessToken
                )
                .build()
            response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val headers: Headers = response.headers
                if (headers.size > 0) {
                    // OkHttp header lookup ignores case, so an "ETag" header is also found.
                    responseETag = headers["etag"]
                }
            }
        } catch (e: Exception) {
            Logger.logException(e, "updateEtag")
        } finally {
            // Closing the body and response in finally returns the connection to the shared pool
            // even when reading failed.
            response?.body?.close()
            response?.close()
        }
        val theValue = if (responseETag.isNullOrEmpty()) UploadUtil.getSessionId() else responseETag
        return theValue
    }

    /**
     * Like searchFilesPage, but it asks only for id and custom and groups file ids, not names,
     * under each custom value. It recurses once per further page and throws a generic Exception on
     * an empty body.
     */
    @Throws(Exception::class)
    fun collectFilesByCustom(
        hashMap: MutableMap<String, MutableList<String>>,
        requestURL: String, token: String, corId: String,
        parentID: String, parentPageToken: String
    ) {

        var urlPath = String.format(CUSTOM_ONLY_SEARCH_FORMAT, parentID, PAGE_LIMIT)
        if (parentPageToken.length > 0) {
            urlPath += "&pageToken=$parentPageToken"
        }
        val response = requestWithDefaultTimeouts(
            requestURL + urlPath,
            token,
            corId,
            true
        )
        if (TextUtils.isEmpty(response)) {
            Logger.debug("filesSearch: Response is empty")
            throw Exception("filesSearch: Response is empty")
        }
        val jsonObject = JSONObject(response)
        if (jsonObject.has("files")) {
            val files = jsonObject.getJSONArray("files")
            for (fileNumber in 0 until files.length()) {
                val fileObject = files.getJSONObject(fileNumber)
                val fileId = fileObject.optString("id")
                val custom = fileObject.optString("custom")
                var names = hashMap[custom]
                if (names == null) {
                    names = mutableListOf<String>()
                }
                // Ids are appended in server order, so a custom value shared by several files
                // keeps all their ids.
                names.add(fileId)
                hashMap.put(custom, names)
            }
            if (jsonObject.has("pageToken")) {
                val nextPageToken = jsonObject.optString("pageToken")
                if (nextPageToken.length > 0) {
                    collectFilesByCustom(
                        hashMap,
                        requestURL,
                        token,
                        corId,
                        parentID,
                        nextPageToken
                    )
                }
            }
        }
    }

    /**
     * Route selection is not forced here, so an existing device URL is reused. A 404 on the first
     * lookup creates the folder and searches again. If that second step fails with a
     * DetailedException, the original 404 is rethrown when no auto-backup root id is stored, and a
     * 404 becomes NetworkException. Any other code returns "". I/O errors are not caught.
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class, NetworkException::class)
    fun getOrCreateUploadFolder(
        context: Context,
        params: UploadParams
    ): String {
        return try {
            this.initUploadParams(
                context,
                params,
                false
            )
            getUploadFolderId(context, params)
        } catch (e: DetailedException) {
            if (HttpURLConnection.HTTP_NOT_FOUND == e.code) {
                try {
                    Logger.debug("Upload folder does not exist, creating new")
                    createUploadFolder(context, params)
                    getUploadFolderId(context, params)
                } catch (createError: DetailedException) {
                    if (AccountHelper.getAutoBackupRootFolderId(context).length == 0) {
                        throw e
                    }
                    if (HttpURLConnection.HTTP_NOT_FOUND == createError.code) {
                        throw NetworkException()
                    }
                    ""
                }
            } else {
                // Non-404 failures of the first lookup are passed on unchanged.
                throw e
            }
        }
    }

    /**
     * Finds a child of parentID by exact name and returns its id, or "" when the body is empty or
     * has no id. fileName must already be URL-encoded. corId is not checked, and a non-200 status,
     * 404 included, throws DetailedException.
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class)
    fun findFileId(
        requestURL: String,
        token: String,
        fileName: String,
        parentID: String,
        corId: String
    ): String {
        if (TextUtils.isEmpty(requestURL) || TextUtils.isEmpty(token) ||
            TextUtils.isEmpty(fileName) || TextUtils.isEmpty(parentID)
        ) {
            throw java.lang.IllegalArgumentException("url, token, filename and parent id cannot be null")
        }
        val urlPath = String.format(
            SEARCH_BY_NAME_URL,
            parentID,
            fileName
        )
        val response = requestWithDefaultTimeouts(
            requestURL + urlPath,
            token,
            corId,
            true
        )
        if (TextUtils.isEmpty(response)) {
            return ""
        }
        val jsonObject = JSONObject(response)
        val fileId = jsonObject.optString("id")
        if (!TextUtils.isEmpty(fileId)) {
            return fileId
        }
        return ""
    }

    @Throws(IOException::class, JSONException::class, DetailedException::class, NetworkException::class)
    fun listUploadFiles(context: Context, params: UploadParams): ExistingFiles {
        // Resolving the folder must come first: it runs route selection and sets the token that
        // the !! reads below depend on.
        val folderId: String = getOrCreateUploadFolder(context, params)
        // The folder id and a fresh correlation id are stored on params, so later calls such as
        // canProceed use them.
        params.targetFolderId = folderId
        params.corId = UploadUtil.generateCorId(context, params)
        val useCustomField = shouldUseFolderSearch(params)
        // customFiles is null when custom grouping is off, which ExistingFiles receives together
        // with the useCustomField flag.
        val customFiles: MutableMap<String, MutableList<String>>? = if (useCustomField) HashMap() else null
        val imageFiles = HashMap<String, String>()
        val fileSizes = LongSparseArray<List<String>>()
        val fileDates = LongSparseArray<List<String>>()
        searchFilesPage(
            imageFiles,
            customFiles,
            fileSizes,
            fileDates,
            params.deviceURL!!,
            params.accessToken!!,
            params.corId!!,
            folderId,
            useCustomField,
            ""
        )
        return ExistingFiles(
            imageFiles,
            customFiles,
            fileSizes,
            fileDates,
            useCustomField
        )
    }

    /**
     * A name as the parentAndName query takes it: form-encoded, with spaces as %20.
     */
    fun encodeName(name: String): String = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    /**
     * Builds the JSON for a new item: name, parentID, and cTime and mTime formatted by UploadUtil,
     * with the dir mime type when allowWrite is set and custom only when optionalFields is
     * non-empty. Both times are clamped against one reading of the current time. A JSONException
     * is logged, and whatever was put so far is returned.
     */
    fun buildCreateFolderBody(
        name: String,
        parentID: String,
        rawCreated: Long,
        rawModified: Long,
        allowWrite: Boolean,
        optionalFields: String?

    ): String {
        val payload = JSONObject()
        try {
            payload
                .put("name", name)
                .put("parentID", parentID)
            val now = System.currentTimeMillis()
            val created = UploadUtil.clampToRange(rawCreated, now)
            val modified = UploadUtil.maxLong(
                UploadUtil.clampToRange(rawModified, now), created
            )
            payload.put("cTime", UploadUtil.formatTimestamp(created))
            payload.put("mTime", UploadUtil.formatTimestamp(modified))
            if (allowWrite) {
                payload.put("mimeType", "application/x.wd.dir")
            }
            if (optionalFields != null && optionalFields.length > 0) {
                payload.put("custom", optionalFields)
            }
        } catch (e: JSONException) {
            Log.d(LOG_TAG, e.message ?: "")
        }
        return payload.toString()
    }

    /**
     * With fetchSDKAPI the device id is formatted into the network path; otherwise it is appended
     * to the device route path. Missing data, network or firmware objects throw JSONException,
     * while missing strings become "". The map keys are the RouteType titles plus the type,
     * cloudConnected, apiVersion and firmware entries.
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class)
    fun getDeviceRoutes(
        deviceServiceUrl: String, deviceId: String, token: String,
        corId: String, fetchSDKAPI: Boolean
    ): Map<String, String> {
        if (TextUtils.isEmpty(deviceServiceUrl) || TextUtils.isEmpty(deviceId)) {
            throw java.lang.IllegalArgumentException("url and device id cannot be null")
        }
        val urlPath = if (fetchSDKAPI) String.format(
            DEVICE_NETWORK_REQUEST_URL,
            deviceId
        ) else DEVICE_ROUTE_REQUEST_URL + deviceId
        val url = deviceServiceUrl + urlPath
        val response = requestWithDefaultTimeouts(
            url,
            token,
            corId,
            true
        )
        val jsonObject = JSONObject(response)
        val data = jsonObject.getJSONObject("data")
        val network = data.getJSONObject("network")
        return mapOf(
            "type" to data.optString("type"),
            "cloudConnected" to data.optString("cloudConnected"),
            "apiVersion" to data.optString("apiVersion"),
            "firmware" to data.getJSONObject("firmware").optString("wiri"),
            RouteType.INTERNAL_DNS.title to network.optString("internalDNSName").let { if (it.isEmpty()) "" else "https://$it" },
            RouteType.INTERNAL.title to network.optString("internalURL"),
            RouteType.PF.title to network.optString("portForwardURL"),
            RouteType.RELAY.title to network.optString("proxyURL")
        )
    }

    /**
     * Verifies if a file with the specified id exists on the device.
     *
     * @param requestURL Device url.
     * @param token Access token.
     * @param fileUploadID Id of file to check on server.
     * @param corId Correlation id.
     * @return True if file exists.
     */
    fun fileExistsOnServer(
        requestURL: String, token: String, fileUploadID: String,
        corId: String
    ): Boolean {
        // Only a 200 reply counts; any other status and any exception give false.
        try {
            val url = requestURL + FILES_REQUEST_URL + fileUploadID
            val connection = HttpRequests.open(
                url,
                "GET",
                token,
                corId,
                CONNECTION_TIMEOUT,
                READ_TIMEOUT
            )
            val responseCode = HttpRequests.responseCode(connection)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Verify if device is reachable or not.
     */
    @Throws(IOException::class, DetailedException::class)
    fun isServerReachable(
        requestURL: String, token: String, corId: String,
        reachabilityCheck: Boolean
    ): Boolean {
        if (TextUtils.isEmpty(requestURL)) {
            throw java.lang.IllegalArgumentException("url cannot be null")
        }
        if (TextUtils.isEmpty(token)) {
            throw java.lang.IllegalArgumentException("token cannot be null")
        }
        var reachable = true
        try {
            val url: String = requestURL + DEVICE_INFO_REQUEST_URL
            if (reachabilityCheck) {
                makeRequest(
                    url,
                    token,
                    CONNECTION_TIMEOUT_REACHABILITY,
                    READ_TIMEOUT_REACHABILITY,
                    corId,
                    false
                )
            } else {
                requestWithDefaultTimeouts(
                    url,
                    token,
                    corId,
                    false
                )
            }
        } catch (e: Exception) {
            // Connection-level and malformed-address failures mean the device is unreachable.
            if ((e is IOException) || (e is IllegalArgumentException)) {
                reachable = false
            } else if (e is DetailedException) {
                if (HttpURLConnection.HTTP_NOT_FOUND == e.code) {
                    reachable = false
                } else {
                    throw e
                }
            }
        }
        return reachable
    }

    /**
     * Fetches the file's metadata by id and decides whether it matches the local file. In hash
     * mode the custom field must equal params.hash; otherwise the name must match and the sizes
     * must agree after rounding. A non-200 reply throws DetailedException, and an empty JSON
     * object throws CodedException with code 1.
     */
    @Throws(IOException::class, JSONException::class, CodedException::class)
    fun isSameFileOnServer(
        params: UploadParams,
        fileUploadID: String,
        deviceHashSupported: Boolean
    ): Boolean {
        var fileExists = false
        val url = params.deviceURL + FILES_REQUEST_URL + fileUploadID
        val connection = HttpRequests.open(
            url,
            "GET",
            params.accessToken,
            params.corId,
            CONNECTION_TIMEOUT,
            READ_TIMEOUT
        )

        val responseCode = HttpRequests.responseCode(connection)
        if (HttpURLConnection.HTTP_OK == responseCode) {
            val jsonObject = HttpRequests.readJson(connection.getInputStream())
            if (jsonObject.length() == 0) {
                throw CodedException(
                    1,
                    "[RestSDKWrapper] validateIfSameFile: Response is empty"
                )
            }
            val cloudSize: Long
            if (deviceHashSupported) {
                // getString throws if "custom" is missing. An empty server hash matches nothing.
                val cloudHash = jsonObject.getString("custom")
                if (cloudHash.isNotEmpty() && params.hash == cloudHash) {
                    Log.e(LOG_TAG, "Both files are same")
                    // Content on cloud and local is same.
                    fileExists = true
                }
            } else {
                val localFileSize: Long = params.fileSize
                val cloudName: String = jsonObject.optString("name")
                cloudSize = jsonObject.getLong("size")
                var localSize = localFileSize

                // If cloudSize is a multiple of 1024, round the local size up
                // to the next multiple of 1024 before comparing.
                if (cloudSize % 1024 == 0L) {
                    val remainder = localSize % 1024
                    if (remainder > 0) {
                        localSize += 1024 - remainder
                    }
                }
                if (params.name == cloudName && localSize == cloudSize) {
                    Log.e(LOG_TAG, "Both files are same")
                    // Content on cloud and local is same.
                    fileExists = true
                }
            }
        } else {
            // The URL is attached to the exception together with the status code, so callers can
            // test for 404 as they do with makeRequest.
            throw DetailedException(
                responseCode,
                "[RestSDKWrapper] validateIfSameFile: Request failed. Error message: " +
                        HttpRequests.readErrorMessage(connection),
                url
            )
        }
        return fileExists
    }
}
