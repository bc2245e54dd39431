/*
 * Finds a device media item by content hash and computes SHA-256 hashes of content URIs.
 * getFileByHash is the entry point: it asks for read permission where needed, then
 * resolveLocalFile checks the IDs UploadCache holds for the hash against MediaStore. It settles
 * the React Native Promise with the first URI found, or rejects it. IDs that no longer resolve are
 * pruned from the cache along the way.
 */
package app.thumbnail

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.upload.cache.UploadCache
import com.facebook.react.bridge.Promise
import java.io.BufferedInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileHashHelper {

    /**
     * Builds a URI from the ID under the video or image collection and returns it only if a query
     * yields a row. DISPLAY_NAME is requested just to test that the row exists. Any exception or
     * empty cursor gives null, and the cursor is closed on every path.
     */
    private fun findMediaUri(context: Context, id: String, isVideo: Boolean): String? {
        val uri:Uri = Uri.withAppendedPath(if(isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,id)
        var cursor: Cursor? = null
        try{
            val projection: Array<String> = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
            cursor = context.contentResolver.query(uri,projection,null,null,null)
            if(cursor != null && cursor.moveToFirst()) {
                return uri.toString()
            }
        } catch (e:Exception){
           // do nothing
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Tries each cached ID in order, in the isVideo collection and then in the other, and stops at
     * the first hit. Each miss before the hit is removed from a copy, and the copy is passed to
     * addIdsToHash if anything was removed. Example: with IDs [a, b, c] where only b exists, [b,
     * c] is stored and b's URI is returned.
     */
    private fun findLocalFileByHash(context: Context, hash:String, isVideo:Boolean): String? {
        var idDropped:Boolean
        val uploadCache: UploadCache = UploadCache.getInstance(context)
        var result: String?
        val cachedIds: List<String>? = uploadCache.getIdsByHash(hash)
        if(cachedIds == null || cachedIds.isEmpty()) {
            return null
        }
        val remainingIds: MutableList<String> = ArrayList(cachedIds)

        /* loop to find the first ID that still resolves to a media item; IDs that don't are dropped */
        idDropped = false
        result = ""
        for(id in cachedIds) {
            result = findMediaUri(context,id,isVideo) ?: findMediaUri(context,id,!isVideo)
            if(result != null) {
                break
            }
            remainingIds.remove(id)
            idDropped = true
        }
        if(idDropped) {
            /* store the remaining IDs for this hash */
            uploadCache.addIdsToHash(hash, remainingIds)

        }
        if(result != null) {
            if (result!!.length > 0) {
                return result
            }
        }
        return null
    }

    /**
     * Builds one number from the version string: the major part as written, minor and patch padded
     * to three digits, then the part after the first dash. Example: "2.1.5-123" becomes
     * 2001005123, which is compared with a fixed threshold. Empty input returns false; missing dot
     * or dash parts fail on index access, and non-numeric parts fail on parsing.
     */
    fun isApiVersionSupported(deviceApiVersion: String): Boolean {
        if (deviceApiVersion.isEmpty()) {
            return false
        }
        val versionInfo = deviceApiVersion.split("-")
        val apiNoHash = versionInfo[0]
        val apiMask = apiNoHash.split(".")
        val apiMajor = apiMask[0]
        val apiMinor = String.format("%03d", apiMask[1].toInt())
        val apiPatch = String.format("%03d", apiMask[2].toInt())
        val apiBitsMark = versionInfo[1]
        val apiVersion = "$apiMajor$apiMinor$apiPatch$apiBitsMark"

        return apiVersion.toLong() >= 20100001788L
    }

    /**
     * @param syncVersion sync client version, compared without its dots and dashes
     * @param apiVersion  device api version
     * @return `true` if an api version is given or the sync version is above 510000, `false` otherwise
     */
    fun isSyncVersionSupported(syncVersion: String?, apiVersion: String): Boolean {
        if (apiVersion.isNotEmpty()) {
            return true
        }
        // Example: "5.1.0-1" becomes 5101, which is not above the limit. A remainder that is not
        // an integer makes toInt throw.
        return syncVersion != null && syncVersion.isNotEmpty() && syncVersion.replace(".", "").replace("-", "")
            .toInt() > 510000
    }

    /**
     * Returns null when the resolver gives no stream; computeSha256 closes the stream.
     */
    fun hashFileUri(context: Context, fileURL:String): String? {
        // Resolve file URI to an input stream
        val fis: InputStream = context.contentResolver.openInputStream(Uri.parse(fileURL)) ?: return null
        return computeSha256(fis)
    }

    /**
     * Reads to end of stream in 8 MB chunks through a buffered wrapper, then closes it. Each
     * digest byte becomes two lowercase hex digits, so a successful result has 64 characters.
     * Negative bytes print unsigned, e.g. -1 as "ff".
     */
    fun computeSha256(inputStream: InputStream): String? {
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("SHA-256")
        } catch (e1: NoSuchAlgorithmException) {
            return null
            // cant be
        }
        val buffer = ByteArray(BUFFER)
        val bis = if (inputStream is BufferedInputStream) inputStream else BufferedInputStream(inputStream, 8192)
        bis.use { stream ->
            var read = 0
            while (stream.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        var result = ""
        digest.digest().forEach { byte ->
            result += String.format("%02x", byte)
        }
        return result
    }

    /**
     * From API 30 on, the lookup runs without a permission request. Below that, UploadUtil
     * requests storage read permission and the flow continues in onPermissionResult, which settles
     * the promise.
     */
    fun getFileByHash(
        context: Context,
        hash: String,
        isVideo: Boolean,
        promise: Promise
    ){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R /*SDK is 30 upper Android 11*/) {
            resolveLocalFile(context, hash, isVideo, promise)
            return
        }
        val permissions:Array<String> = if(Build.VERSION.SDK_INT > 32) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        UploadUtil.requestPermissions(
            context,
            permissions.toList(),
        ) { requestCode, permissions1, grantResults ->
            onPermissionResult(promise, context, hash, isVideo, requestCode, permissions1, grantResults)
        }
    }

    /**
     * Branches on the value received as requestCode: the granted value runs the lookup and the
     * denied value rejects. Any other value leaves the promise unsettled, and the method always
     * returns false.
     */
    private fun onPermissionResult(promise:Promise, context: Context, hash: String, isVideo: Boolean, requestCode: Int, permissions: Array<String>, grantResults:IntArray): Boolean {
        when(requestCode) {
            PackageManager.PERMISSION_GRANTED -> resolveLocalFile(context,hash,isVideo,promise)
            PackageManager.PERMISSION_DENIED -> promise.reject("PERMISSION_DENIED", "")
        }
        return false
    }

    /**
     * Rejects when no cached ID resolves; otherwise resolves with the content URI string.
     */
    private fun resolveLocalFile(context: Context, hash: String, isVideo: Boolean, promise: Promise) {

        val fileUri = findLocalFileByHash(context,hash,isVideo)
        if(fileUri == null) {
            promise.reject("Can't find file by hash", "")
        } else {
            promise.resolve(fileUri)
        }
    }

    private const val BUFFER = 1024 * 1024 * 8
}
