package app.analytics

/**
 * @property retries the number of retries for processing this file.
 */
data class FileInfo(val retries: Int,
                    val parentFolder: String?,
                    val fileName: String?,
                    val fileSize: Long,
                    val fileType: String?) {
    /**
     * No-argument form: zero retries and size, null folder and name, empty file type.
     */
    constructor() : this(0, null, null, 0, "")
}
