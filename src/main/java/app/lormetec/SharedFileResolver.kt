/*
 * Turns a shared URI into a SharedFileInfo. Content URIs are first queried for their DATA file
 * path; that path, or a non-content URI's own path, is then matched against the external
 * MediaStore files table to get a row id and MIME type. Images and videos come back with a media
 * content URI built from that id, while other files and failed lookups keep the original URI
 * string.
 */
package app.lormetec

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.media.utils.containsIgnoreCase

object SharedFileResolver {

    /**
     * Everything after the last slash, e.g. "a/b.jpg" gives "b.jpg"; with no slash, lastIndexOf is
     * -1, so the whole string is kept.
     */
    private val String.lastPathSegment
        get() = substring(lastIndexOf("/") + 1)

    /**
     * Yields null when the query throws, the cursor is empty or the DATA column is missing.
     */
    private fun Context.queryDataPath(uri: Uri) =
        try {
            contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (index != -1) cursor.getString(index) else null
                } else null
            }
        } catch (e: Exception) {
            null
        }

    fun resolveFile(
        activity: Activity,
        uri: Uri
    ): SharedFileInfo {
        val name: String?
        val path: String?

        when {
            uri.scheme.equals("content", true) -> {
                val dataPath = activity.queryDataPath(uri)
                // A DATA value containing "://" is not a file path, so it cannot be matched in
                // MediaStore.
                if (dataPath != null && !dataPath.containsIgnoreCase("://")) {
                    name = dataPath.lastPathSegment
                    path = dataPath
                } else {
                    // Returns early without a MediaStore lookup, using the last URI segment for
                    // the id and name and the URI itself as the path.
                    uri.lastPathSegment!!.let { itemName ->
                        return SharedFileInfo(itemName.sanitizeFileName(), itemName, uri.toString())
                    }
                }
            }
            else -> {
                path = uri.path
                name = path?.lastPathSegment
            }
        }

        // Query media store by file path to get id and mime type and then generate content URI
        return queryMediaStore(activity, name, path, uri.toString())
    }

    /**
     * Dots become dashes before the last segment is taken, e.g. "dir/photo.jpg" gives "photo-jpg".
     */
    private fun String.sanitizeFileName() = replace('.', '-').lastPathSegment

    private fun queryMediaStore(context: Context, name: String?, path: String?, uri: String): SharedFileInfo {
        try {
            return context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf("_id", "mime_type"),
                "_data=? ",
                arrayOf(path),
                null
            )?.use {
                // Return result from MediaStore
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("_id")
                    val id = it.getInt(index)
                    it.getColumnIndex("mime_type").also { index ->
                        if (index != -1) {
                            it.getString(index).run {
                                // Only image and video types get a media URI; other types fall
                                // through to the fallback built from the name and original URI.
                                if (startsWith("image/")) {
                                    return SharedFileInfo(
                                        id.toString(),
                                        name,
                                        Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), id.toString()).toString()
                                    )
                                } else if (startsWith("video/")) {
                                    return SharedFileInfo(
                                        id.toString(),
                                        name,
                                        Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), id.toString()).toString()
                                    )
                                }
                            }
                        }
                    }
                }
                null
            } ?: SharedFileInfo(name!!.sanitizeFileName(), name, uri)

            // Return default result on error
        } catch (e: Exception) {
            return SharedFileInfo(name!!.sanitizeFileName(), name, uri)
        }
    }
}
