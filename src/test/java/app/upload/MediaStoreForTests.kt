package app.upload

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import app.thumbnail.UploadUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/**
 * The device's MediaStore for tests: camera files on external storage, listed in a table that
 * the media queries read, each readable through its content URI.
 */
class MediaStoreForTests : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) opens an in-memory database that lasts as long as this provider;
     * the columns use the MediaStore names that callers project.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER, mime_type TEXT, _display_name TEXT, date_added INTEGER, date_modified INTEGER, _size INTEGER, bucket_id TEXT, bucket_display_name TEXT)")
    }

    override fun onCreate() = true

    /** The kind (".../images/media") and the id (".../images/media/5") that a URI names narrow the selection. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val kinds = mapOf("images" to FileColumns.MEDIA_TYPE_IMAGE, "video" to FileColumns.MEDIA_TYPE_VIDEO, "audio" to FileColumns.MEDIA_TYPE_AUDIO)
        val narrowed = listOfNotNull(
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" },
            kinds[uri.pathSegments.getOrNull(1)]?.let { "media_type=$it" },
            uri.lastPathSegment?.toLongOrNull()?.let { "_id=$it" }
        )
        // With no conditions the selection is null and every row matches. The caller's arguments
        // pass through unchanged for its own placeholders.
        return narrowed.joinToString(" AND ").ifEmpty { null } to args
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        where(uri, selection, args).let { (s, a) -> db.query("files", projection, s, a, null, null, order) }

    /**
     * Returns the MIME type of the first matching row, or null when the URI matches no row.
     */
    override fun getType(uri: Uri): String? = query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /** Writes [bytes] as [name] into [folder] of external storage and lists it; gives its id. */
    fun add(folder: String, name: String, bytes: ByteArray, seconds: Long = 1_700_000_000): Long {
        val file = File(volume(), "$folder/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // Only a .mp4 name counts as video; any other name is listed as a JPEG image.
        val video = name.endsWith(".mp4")
        val id = db.insert("files", null, ContentValues().apply {
            put("_data", file.absolutePath)
            put("media_type", if (video) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE)
            put("mime_type", if (video) "video/mp4" else "image/jpeg")
            put("_display_name", name)
            put("date_added", seconds)
            put("date_modified", seconds)
            put("_size", bytes.size.toLong())
            // Files in the same folder share a bucket id, taken from the hash of the folder path.
            put("bucket_id", file.parent.hashCode().toString())
            put("bucket_display_name", file.parentFile!!.name)
        })
        val uri = UploadUtil.getContentUri(id.toString(), video)
        // Each open of the content URI gets a new stream over the file, so the content can be read
        // more than once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(Uri.parse(uri)) { file.inputStream() }
        return id
    }

    companion object {
        /** The external volume's root, where the scanner looks for DCIM. */
        fun volume() = File(RuntimeEnvironment.getApplication().getExternalFilesDirs("")[0].path.substringBefore("/Android/data/"))

        fun install(): MediaStoreForTests {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            return Robolectric.setupContentProvider(MediaStoreForTests::class.java, "media")
        }
    }
}
