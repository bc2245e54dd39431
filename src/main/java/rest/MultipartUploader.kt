/*
 * Uploads a file to a device's REST endpoints as a resumable file and keeps the file's membership
 * in a file group up to date. A caller builds the uploader from UploadParams holding the device
 * URL and bearer token, and stores JSON metadata with setHeader. It then calls
 * createResumableFile, which posts that metadata plus optional thumbnails as a nested
 * multipart/related body and returns the server file id. After that, updateResumableFile streams
 * the file content from a content URI one chunk per call; on the last chunk it adds the file to
 * its group and removes the original when those ids are set. finishUpload and updateFile send the
 * same metadata to create or patch a file in one request. Each request opens its own connection
 * with two-minute timeouts, and several methods overwrite fields of the shared UploadParams
 * (corId, fileUploadId, isPostProcessOnly, the name-conflict flag) as they run.
 */
package rest

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.collection.ArrayMap
import analytics.UploadAnalytics
import app.errors.DetailedException
import app.errors.FileReadException
import app.errors.MessageException
import app.errors.UploadException
import http.HttpRequests
import logging.Logger
import app.thumbnail.FileHashHelper
import app.thumbnail.UploadUtil
import app.upload.cache.UploadCache
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import com.selrovik.keystone.android.upload.model.TransferSpeedMeter
import com.selrovik.keystone.android.upload.model.UploadParams
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor's uploadParams is held for the whole lifetime and is written to by the methods
 * below, so callers that keep a reference to it will see corId, fileUploadId and flags change.
 */
class MultipartUploader(private val uploadParams:UploadParams) {
    companion object{
        /**
         * Both boundaries are generated once, when the companion object is initialised, and are
         * shared by every instance. boundary separates the outer parts, while partBoundary
         * separates the thumbnails nested inside the content part.
         */
        private val boundary:String = UUID.randomUUID().toString()
        private val partBoundary:String = UUID.randomUUID().toString()
    }

    /**
     * JSON metadata stored by setHeader; it is used as the metadata part body, as the updateFile
     * body and in createResumableFile error details.
     */
    private var header: String? = null

    init {
        // Rejecting a missing URL or token here is what the later accessToken!! uses in request
        // headers rely on.
        if (TextUtils.isEmpty(uploadParams.deviceURL) || TextUtils.isEmpty(uploadParams.accessToken))
            throw IllegalArgumentException("URL and token must be present")
    }

    /**
     * Ends the nested thumbnail multipart with its closing delimiter, then starts an outer
     * boundary line that the caller completes with "--" into the outer closing delimiter.
     */
    private fun closingDelimiter(): String {
        return "\r\n--$partBoundary--\r\n--$boundary"
    }

    /**
     * Metadata part with an empty header block. Its trailing outer boundary is followed either by
     * "--" to end the body (finishUpload, or createResumableFile without thumbnails) or by
     * contentPartHeader.
     */
    private fun headerPart(): String {
        return "\r\n--$boundary\r\n\r\n$header\r\n--$boundary"
    }

    /**
     * Opens one nested part with no headers; the double CRLF separates that empty header block
     * from the thumbnail bytes written next.
     */
    private fun partDelimiter(): String {
        return "\r\n--$partBoundary\r\n\r\n"
    }

    /**
     * Declares the content part as a nested multipart/related using partBoundary. Its final CRLF,
     * together with the leading CRLF of the first partDelimiter, forms the blank line that ends
     * this part's headers.
     */
    private fun contentPartHeader(): String {
        return "\r\n\r\n\r\n--$boundary\r\nContent-Type: multipart/related; boundary=$partBoundary\r\n"
    }

    /**
     * Adds or removes created file to a file group.
     * @param fileUploadId Internal file id which possibly needs to be added to a file group
     * @param delete If true, removes the file from the file group. If false, adds the file to a file group
     * @throws DetailedException If an error occurs
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class)
    private fun updateFileGroup(context: Context, fileUploadId: String, delete: Boolean) {
        // A fresh correlation id is stored in uploadParams before every group request, so each
        // call carries its own X-Correlation-ID.
        uploadParams.apply{
            corId = UploadUtil.generateCorId(context, this)
        }
        val url = "${uploadParams.deviceURL}/sdk/v1/fileGroups/${uploadParams.fileGroupId}/files/$fileUploadId"
        // No body is written; the request is sent when responseCode is read below.
        val httpConnection = URL(url).openConnection().apply{
            readTimeout = 120000
            connectTimeout = 120000
            // Both branches set the same method, because HttpsURLConnection is a subclass of
            // HttpURLConnection.
            if(URLUtil.isHttpsUrl(url)) (this as HttpsURLConnection).requestMethod = if(delete) "DELETE" else "PUT"
            else (this as HttpURLConnection).requestMethod = if(delete) "DELETE" else "PUT"
            setRequestProperty("X-Correlation-ID",uploadParams.corId)
            setRequestProperty("Authorization", "Bearer ${uploadParams.accessToken!!}")
            setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
        }
        val responseCode = if(URLUtil.isHttpsUrl(url)) (httpConnection as HttpsURLConnection).responseCode else
            (httpConnection as HttpURLConnection).responseCode
        val action: String = if(delete) "remove file" else "add file"
        // 204 is success for both actions. 409 is tolerated only when adding, meaning the file is
        // already in the group. 404 is tolerated only when removing, so a second DELETE of the
        // same file logs and returns instead of throwing. Every other code throws with the
        // server's error message.
        when(responseCode){
            HttpURLConnection.HTTP_NO_CONTENT -> {
                Logger.d("manageFileGroup $action successfull $responseCode")
            }
            HttpURLConnection.HTTP_CONFLICT -> {
                if(delete) throw DetailedException(responseCode,"[MultipartUpload] manageFileGroup $action failed. " +
                        "Error message: $responseCode ${HttpRequests.readErrorMessage(httpConnection)}",url)
                Logger.d("manageFileGroup $action already added $responseCode")
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                if(!delete) throw DetailedException(responseCode,"[MultipartUpload] manageFileGroup $action failed. " +
                        "Error message: $responseCode ${HttpRequests.readErrorMessage(httpConnection)}",url)
                Logger.d("manageFileGroup $action NOT_FOUND $responseCode")
            }
            else -> throw DetailedException(responseCode,"[MultipartUpload] manageFileGroup $action failed. " +
                "Error message: $responseCode ${HttpRequests.readErrorMessage(httpConnection)}",url)
        }
        // The group is patched (name and preview) only after a successful or already-done add,
        // never after a removal.
        if(!delete) {
            patchFileGroup(context)
        }
    }

    /**
     * Writes file content to an http connection stream
     * @param outStream Stream of the current http connection
     * @param fileUri File uri
     * @return Count of written bytes
     * @throws FileReadException If a file reading error occurs
     */
    @Throws(IOException::class, FileReadException::class)
    private fun writeFileContent(context: Context, outStream: OutputStream, fileUri: String, cursor: Long, chunkSize: Int): Int {
        // A null stream fails before the try block, so there is nothing to close in that case.
        val inputStream = context.contentResolver.openInputStream(Uri.parse(fileUri)) ?: throw FileReadException("File is not valid")
        var bytesWrite = 0
        try {
            // to is the exclusive end offset of this chunk; reading also stops earlier at
            // fileLength.
            val to = cursor + chunkSize
            val fileLength = uploadParams.fileSize
            inputStream.apply{
                // skip may move forward by fewer bytes than asked, or by none. When it returns
                // zero or less, a single byte is read instead. Hitting end of stream while
                // skipping ends the loop, and the read loop then gets -1 at once and returns 0.
                var remaining = cursor
                while (remaining > 0) {
                    val skipped = skip(remaining)
                    if (skipped <= 0) {
                        if (read() == -1) break
                        remaining--
                    } else {
                        remaining -= skipped
                    }
                }
                var offset = cursor
                // Example: cursor 4096, chunkSize 2048, fileSize 5000. After skipping 4096 bytes,
                // dataSize is 5000-4096 = 904, so one read of up to 904 bytes brings offset to
                // 5000 and the method returns 904.
                while(offset < fileLength && offset < to){
                    var dataSize = fileLength - offset
                    // The buffer is capped at 1024 bytes and at the bytes left in the file. read
                    // may return fewer bytes, so only count bytes are written and added to offset.
                    if(dataSize>=1024L) dataSize = 1024L
                    val chunk = ByteArray(dataSize.toInt())
                    val count = read(chunk,0,chunk.size)
                    if(count==-1)
                        break
                    // Write failures on the connection stream are wrapped in MessageException so
                    // the outer handler can tell them apart from read failures on the file.
                    try {
                        outStream.write(chunk, 0, count)
                        offset += count
                        bytesWrite += count
                    }catch(e: IOException) {
                        throw MessageException(e.message)
                    }
                }
            }
        } catch (e: MessageException) {
            throw IOException(e.message)
        } catch (e: IOException) {
            throw FileReadException(e.message)
        } finally{
            // Close errors are swallowed so they cannot replace the byte count or an exception
            // already in flight.
            try{
                inputStream.close()
            }catch(e: Exception){ }
        }
        return bytesWrite
    }

    @Throws(IOException::class)
    private fun writeBytes(outStream: OutputStream, bytes: ByteArray){
        outStream.write(bytes)
    }

    /**
     * Sets the header information in json format
     * @param header Json object
     */
    fun setHeader(header: String) {
        // Only a non-empty string is accepted; the JSON is not parsed or validated here.
        if (TextUtils.isEmpty(header)) throw IllegalArgumentException("Header json object must be present")
        this.header = header
    }

    /**
     * Adds created file to a file group.
     * @throws DetailedException If an error occurs
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class)
    fun addFile(context: Context) {
        // Adds the file identified by uploadParams.fileUploadId. A 409 counts as already added,
        // and the group may then be renamed or get a new preview through patchFileGroup.
        updateFileGroup(context, uploadParams.fileUploadId, false)
    }

    /**
     * Creates resumable file entry on the server
     * Uses a multipart/related request.
     * @param thumbnails Map of a thumbnail sizes and they corresponding byte arrays
     * @return Map with the file id, the count of sent bytes and whether the content still needs to be uploaded
     * @throws DetailedException If the server rejects the request
     * @throws IOException If an error occurs
     */
    @Throws(IOException::class, JSONException::class, UploadException::class)
    fun createResumableFile(context: Context, thumbnails: Map<ImageThumbnail, ByteArray>?): Map<String, Any> {
        // startTime stamps the analytics events logged for this request.
        var startTime = System.currentTimeMillis()
        val params = ArrayMap<String, Any>()

        var outputStream: BufferedOutputStream? = null
        var bytesSent = 0
        var responseCode = 0
        var fileId = ""
        // With resolveNameConflict set, the query asks the server to resolve a name clash itself;
        // the 409 branch below sets this flag before retrying.
        val url = "${uploadParams.deviceURL}/sdk/v2/files/resumable${if(uploadParams.resolveNameConflict) "?resolveNameConflict=true" else ""}"
        val thumbnailsLogInfo = ArrayList<String>()
        uploadParams.apply{
            corId = UploadUtil.generateCorId(context, this)
        }
        try {
            val httpConnection = URL(url).openConnection().apply{
                readTimeout = 120000
                connectTimeout = 120000
                if(URLUtil.isHttpsUrl(url)) (this as HttpsURLConnection).requestMethod = "POST"
                else (this as HttpURLConnection).requestMethod = "POST"
                setRequestProperty("X-Correlation-ID", uploadParams.corId!!)
                setRequestProperty("Authorization", "Bearer ${uploadParams.accessToken!!}")
                setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
                doOutput = true
            }

            // bytesSent counts every body byte written, including delimiters, and is reported in
            // BYTES_SENT and in analytics events.
            outputStream = BufferedOutputStream(httpConnection.getOutputStream())

            // Write the metadata part
            var bytes = headerPart().toByteArray()
            bytesSent += bytes.size
            outputStream.write(bytes)

            // With null or empty thumbnails the body is only the metadata part followed by "--".
            if (thumbnails != null && thumbnails.isNotEmpty()) {
                // Write the separator for the content part
                bytes = contentPartHeader().toByteArray()
                bytesSent += bytes.size
                outputStream.write(bytes)
                // Start writing the content for each part
                for (thumbnailSize in thumbnails.keys) {
                    val thumbnail = thumbnails[thumbnailSize]
                    thumbnailsLogInfo.add("${thumbnailSize.string()}: ${thumbnail!!.size} bytes")
                    // Empty thumbnails still appear in the log info used for error details, but no
                    // nested part is written for them.
                    if (thumbnail.isEmpty()) continue
                    // Write the next byte partDelimiter for the next element
                    bytes = partDelimiter().toByteArray()
                    bytesSent += bytes.size
                    outputStream.write(bytes)
                    writeBytes(outputStream, thumbnail)
                    bytesSent += thumbnail.size
                }
                // Write the closing byte partDelimiter for the content part
                bytes = closingDelimiter().toByteArray()
                bytesSent += bytes.size
                outputStream.write(bytes)
            }
            // Write the end of the multipart body.
            bytes = ("--").toByteArray()
            bytesSent += bytes.size
            outputStream.write(bytes)
            // BYTES_SENT is set before the response is read, so it is also in the map returned by
            // the duplicate-file path below.
            params["BYTES_SENT"] = bytesSent
            outputStream.flush()

            responseCode = if(URLUtil.isHttpsUrl(url)) (httpConnection as HttpsURLConnection).responseCode else (httpConnection as HttpURLConnection).responseCode

            when(responseCode){
                HttpURLConnection.HTTP_CREATED -> {
                }
                // A conflict on a manual upload into a file group is checked against the file
                // already on the server. Auto uploads and uploads without a group go straight to
                // the error below.
                HttpURLConnection.HTTP_CONFLICT -> {
                    if(!uploadParams.isAutoUpload) {
                        if(!uploadParams.fileGroupId.isNullOrEmpty()){

                            val restSdkWrapper = RestSdkWrapper()
                            uploadParams.apply{
                                corId = UploadUtil.generateCorId(context, this)
                            }
                            // The conflicting file is looked up by encoded name in the target
                            // folder, and the correlation id is renewed before and after that
                            // lookup.
                            val uniqueFileId = restSdkWrapper.findFileId(uploadParams.deviceURL!!, uploadParams.accessToken!!, restSdkWrapper.encodeName(uploadParams.name), uploadParams.targetFolderId, uploadParams.corId!!)
                            uploadParams.apply{
                                corId = UploadUtil.generateCorId(context, this)
                            }
                            val deviceHashSupported = AccountHelper.getDeviceHashSupported(context)
                            // If the server copy is the same file, it is reused: its id becomes
                            // fileUploadId, it is added to the group, and NEED_UPLOAD=false tells
                            // the caller to skip the content upload. That map has no FILE_ID.
                            if(restSdkWrapper.isSameFileOnServer(uploadParams,uniqueFileId,deviceHashSupported)){

                                uploadParams.fileUploadId = uniqueFileId
                                addFile(context)

                                params["NEED_UPLOAD"] = false
                                return params
                            } else {
                                // Otherwise the request is repeated with resolveNameConflict set,
                                // and the recursive call's result is returned as is.
                                uploadParams.setResolveNameConflict(true)
                                return createResumableFile(context,thumbnails)
                            }
                        }
                    }
                    // Error details combine the server message, the request URL, the metadata JSON
                    // and the thumbnail sizes.
                    val errormsg = "[MultipartUpload] createFile failed with $responseCode. " +
                            "Error message: ${HttpRequests.readErrorMessage(httpConnection)}"
                    UploadAnalytics.logError(context, uploadParams, UploadEvent(startTime, UploadEvent.EventType.CREATE_ERROR,responseCode,errormsg,bytesSent,uploadParams.corId))
                    val thumbnailsInfo = if(thumbnailsLogInfo.size!=0)
                        "Thumbnails:${TextUtils.join(", ",thumbnailsLogInfo)}" else ""
                    throw DetailedException(responseCode,errormsg,url,header!!,thumbnailsInfo)
                }
                else ->{
                    val errormsg = "[MultipartUpload] createFile failed with $responseCode. " +
                            "Error message: ${HttpRequests.readErrorMessage(httpConnection)}"
                    UploadAnalytics.logError(context, uploadParams, UploadEvent(startTime, UploadEvent.EventType.CREATE_ERROR,responseCode,errormsg,bytesSent,uploadParams.corId))
                    val thumbnailsInfo = if(thumbnailsLogInfo.size!=0)
                        "Thumbnails:${TextUtils.join(", ",thumbnailsLogInfo)}" else ""
                    throw DetailedException(responseCode,errormsg,url,header!!,thumbnailsInfo)
                }
            }

            // Example: a location ending in "/sdk/v2/files/abc" splits into a prefix and "abc",
            // and index 1 gives fileId "abc". With no location header, FILE_ID stays empty.
            val location = httpConnection.getHeaderField("location")
            if (!TextUtils.isEmpty(location)) {
                // The file id follows the files path of the location header
                val ids = location!!.split(Regex("/sdk/v2/files/")).dropLastWhile { it.isEmpty() }
                val idsA = ids.toTypedArray()
                fileId = idsA[1]
            }

            // NEED_UPLOAD=true tells the caller to continue with updateResumableFile for the
            // returned file id.
            params["FILE_ID"] = fileId
            params["NEED_UPLOAD"] = true

            UploadAnalytics.logSuccess(context, uploadParams,
                    UploadEvent(startTime, UploadEvent.EventType.CREATED,responseCode,"",bytesSent,uploadParams.corId))
        } finally {
            // The finally block also runs on the early returns in the conflict branch, so the
            // stream is closed on every path.
            try{
                if (outputStream != null) outputStream.close()
            } catch(e: Exception) {}
        }
        return params
    }

    /**
     * Removes a file from a file group.
     * @throws DetailedException If an error occurs
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class)
    fun removeFile(context: Context) {
        // Removal uses originalFileId. A 404 is tolerated here, but a 409 throws.
        updateFileGroup(context, uploadParams.originalFileId, true)
    }

    /**
     * Marks a file as created
     * @param corId Unique correlation id
     * @throws DetailedException If an error occurs
     */
    @Throws(IOException::class, DetailedException::class)
    fun finishUpload(corId: String) {
        // Creates a file in one request from the metadata alone, using the caller's correlation id
        // instead of regenerating one.
        val url = "${uploadParams.deviceURL}/sdk/v2/files${if(uploadParams.resolveNameConflict) "?resolveNameConflict=true" else ""}"
        val httpConnection = URL(url).openConnection().apply{
            readTimeout = 120000
            connectTimeout = 120000
            if(URLUtil.isHttpsUrl(url)) (this as HttpsURLConnection).requestMethod = "POST"
            else (this as HttpURLConnection).requestMethod = "POST"
            setRequestProperty("X-Correlation-ID",corId)
            setRequestProperty("Authorization", "Bearer ${uploadParams.accessToken!!}")
            setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
            doOutput = true
        }
        val outputStream = BufferedOutputStream(httpConnection.outputStream)
        try {
            // Write the metadata part
            val bytes = (headerPart() + "--").toByteArray()
            outputStream.write(bytes)
            outputStream.flush()
            val responseCode = if(URLUtil.isHttpsUrl(url)) (httpConnection as HttpsURLConnection).responseCode else
                (httpConnection as HttpURLConnection).responseCode
            Logger.d("finish Response code " + responseCode)
            // Only 201 Created counts as success.
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                throw DetailedException(responseCode,"[finish] file not created. Error message: $responseCode ${HttpRequests.readErrorMessage(httpConnection)}",url)
            }
        } finally{
            try{
                outputStream.close()
            }catch (e: Exception){}
        }
    }

    /**
     * Updates the name and the preview file of the current file group where needed
     * @throws DetailedException If an error occurs
     */
    @Throws(IOException::class, JSONException::class, DetailedException::class)
    fun patchFileGroup(context: Context) {
        val cache = UploadCache.getInstance(context)
        // A rename is sent at most once per group: only when a name is set and the cache has not
        // yet recorded this group as renamed.
        val renameRequired:Boolean = !uploadParams.fileGroupName.isNullOrEmpty() && !cache.isFileGroupRenamed(uploadParams.fileGroupId!!)
        // With nothing to rename and no preview to set, no request is made.
        if(!renameRequired && !uploadParams.isPreview){
            return
        }
        uploadParams.apply{
            corId = UploadUtil.generateCorId(context, this)
        }
        val url = "${uploadParams.deviceURL}${String.format("/sdk/v1/fileGroups/%s",uploadParams.fileGroupId)}"
        val httpConnection = URL(url).openConnection().apply{
            readTimeout = 120000
            connectTimeout = 120000
            if(URLUtil.isHttpsUrl(url)) (this as HttpsURLConnection).requestMethod = "PATCH"
            else (this as HttpURLConnection).requestMethod = "PATCH"
            setRequestProperty("X-Correlation-ID",uploadParams.corId)
            setRequestProperty("Authorization", "Bearer ${uploadParams.accessToken!!}")
            setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
            doOutput = true
        }

        // Example: isPreview true and the group already renamed gives a payload with only
        // previewFileID; a first-time rename without preview gives only name.
        val payload  = JSONObject().apply{
            if(uploadParams.isPreview) put("previewFileID",uploadParams.fileUploadId)
            if(renameRequired) put("name",uploadParams.fileGroupName)
        }
        // The stream is written and closed before responseCode is read, which sends the PATCH.
        val outputStream = BufferedOutputStream(httpConnection.outputStream)
        try {
            // Write the json payload
            val bytes = payload.toString().toByteArray()
            outputStream.write(bytes)
            outputStream.flush()
        } finally {
            try{
                outputStream.close()
            }catch (e: Exception){}
        }

        val responseCode = if(URLUtil.isHttpsUrl(url)) (httpConnection as HttpsURLConnection).responseCode else
            (httpConnection as HttpURLConnection).responseCode
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            throw DetailedException(responseCode,"[MultipartUpload] patch file group failed. Error message: $responseCode ${HttpRequests.readErrorMessage(httpConnection)}",url)
        }
        // The rename is cached only after a 204, so a failed patch retries the name on the next
        // call.
        if(renameRequired) cache.addFileGroupRenamed(uploadParams.fileGroupId!!)
        Logger.d("patchFileGroup successfull $responseCode")
    }

    /**
     * Updates file information
     * @param fileId File ID of server file
     * @throws DetailedException If an error occurs
     */
    @Throws(IOException::class, DetailedException::class)
    fun updateFile(corId: String, fileId: String) {
        // Sends the stored metadata JSON as the PATCH body for an existing server file and expects
        // 204.
        val url = "${uploadParams.deviceURL}/sdk/v2/files/$fileId"
        val httpConnection = URL(url).openConnection().apply{
            readTimeout = 120000
            connectTimeout = 120000
            if(URLUtil.isHttpsUrl(url)) (this as HttpsURLConnection).requestMethod = "PATCH"
            else (this as HttpURLConnection).requestMethod = "PATCH"
            setRequestProperty("X-Correlation-ID",corId)
            setRequestProperty("Authorization", "Bearer ${uploadParams.accessToken!!}")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
        val outputStream = BufferedOutputStream(httpConnection.outputStream)
        try {
            // Write json metadata
            val bytes = header!!.toByteArray()
            outputStream.write(bytes)
            outputStream.flush()

            val responseCode = if(URLUtil.isHttpsUrl(url)) (httpConnection as HttpsURLConnection).responseCode else
                (httpConnection as HttpURLConnection).responseCode
            Logger.d("updateFile Response code " + responseCode)
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw DetailedException(responseCode,"[updateFile] file not updated. Error message: $responseCode ${HttpRequests.readErrorMessage(httpConnection)}",url)
            }
        } finally {
            try{
                outputStream.close()
            }catch (e: Exception){}
        }
    }

    //region file related tasks
    /**
     * Updates the chunk parts of an existing resumable file on the server.
     * @param params Upload parameters of the file
     * @param chunkSize Size of the current chunk (usually the max size)
     * @param done True, if this is the last chunk of the file and the upload can be finalized.
     * @return TransferSpeedMeter
     * @throws DetailedException If an error occurs
     */
    @Throws(MalformedURLException::class, ProtocolException::class, DetailedException::class)
    fun updateResumableFile(context: Context, params: UploadParams, chunkSize: Int, done: Boolean): TransferSpeedMeter {
        var startTime = System.currentTimeMillis()
        val tsm = TransferSpeedMeter()
        var responseCode: Int

        // Example: done=true and cursor 4096 give "...resumable/content?done=true&offset=4096".
        // The id and offset in the URL come from the constructor's uploadParams, while the bytes
        // are read from params.fileUri starting at params.cursor.
        val requestUrl = uploadParams.deviceURL!! + String.format("/sdk/v2/files/%s/resumable/content?done=%s&offset=%s",uploadParams.fileUploadId, done, uploadParams.cursor)
        // On the last chunk, devices whose API version FileHashHelper accepts also get
        // contentHashConflict=true.
        val url = if(done && FileHashHelper.isApiVersionSupported(params.deviceApiVersion)) "$requestUrl&contentHashConflict=true"
                    else requestUrl
                    
        val httpConnection = URL(url).openConnection().apply{
            readTimeout = 120000
            connectTimeout = 120000
            if(URLUtil.isHttpsUrl(url)) (this as HttpsURLConnection).requestMethod = "PUT"
            else (this as HttpURLConnection).requestMethod = "PUT"
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Accept-Encoding", "gzip, deflate")
            setRequestProperty("Accept-Language", "en-us")
            setRequestProperty("Authorization", "Bearer ${uploadParams.accessToken!!}")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // params.corId must already be set by the caller; this method does not generate one.
            setRequestProperty("X-Correlation-ID",params.corId!!)
            doOutput = true
        }
        val outputStream = BufferedOutputStream(httpConnection.outputStream)
        var bytesWrite = 0
        try {
            bytesWrite = writeFileContent(context, outputStream, params.fileUri, params.cursor, chunkSize)
            outputStream.flush()

            responseCode = if(URLUtil.isHttpsUrl(url)) (httpConnection as HttpsURLConnection).responseCode else
                (httpConnection as HttpURLConnection).responseCode
            // Any code other than 204 is logged as a commit error on the last chunk or a resume
            // error otherwise, then thrown.
            if(responseCode != HttpURLConnection.HTTP_NO_CONTENT){
                val errormsg = "[updateResumableFile] response is empty. " +
                        "Error message: $responseCode ${HttpRequests.readErrorMessage(httpConnection)}"
                UploadAnalytics.logError(context, params,
                        UploadEvent(startTime, if(done)UploadEvent.EventType.COMMITT_ERROR else UploadEvent.EventType.RESUME_ERROR,responseCode,errormsg,bytesWrite,params.corId))
                throw DetailedException(responseCode, errormsg, url)
            }
            // isPostProcessOnly is set on uploadParams only after the server has accepted this
            // chunk.
            uploadParams.apply {
                this.isPostProcessOnly=true
            }
            if(done) {
                // addFile throws on failure, so removeFile is reached only after the add, and any
                // group patch, have succeeded.
                if(!uploadParams.fileGroupId.isNullOrEmpty()) addFile(context)
                // The original leaves the group only once its replacement is complete. A 404 on
                // removal is tolerated, so repeated removals do not throw.
                if (uploadParams.originalFileId.isNotEmpty()) {
                    removeFile(context)
                }
            }
            // The success event is logged only after the group updates finish; if they throw, no
            // success event is recorded for this chunk.
            UploadAnalytics.logSuccess(context, params,
                    UploadEvent(startTime, if(done)UploadEvent.EventType.COMMITTED else UploadEvent.EventType.RESUMED,responseCode,"",bytesWrite,params.corId))
        } finally {
            try{
                outputStream.close()
            }catch (e: Exception){}
        }
        // The result carries the number of content bytes written in this request.
        return tsm.setBytes(bytesWrite)
    }
}
//endregion
