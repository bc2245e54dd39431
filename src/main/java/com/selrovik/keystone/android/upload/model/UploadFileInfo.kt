/*
 * Mutable description of a file queued for upload, filled through chained setters that each return
 * this. Equality and hashing use only name, fileSize and dateModified, so records with different
 * ids, paths or MIME types still count as the same file. clone gives a field-by-field copy whose
 * setters leave the original untouched.
 */
package com.selrovik.keystone.android.upload.model

class UploadFileInfo : Cloneable {
    fun getFileSize() = fileSize
    fun getName() = name
    fun getSourcePath() = sourcePath
    fun getId() = id

    private var fileSize: Long = 0
    private var dateAdded: Long = 0
    private var dateModified: Long = 0
    private var isVideo: Boolean = false
    private var isImage: Boolean = false
    private var id: String = ""
    private var name: String = ""
    private var sourcePath: String = ""
    private var mimeType: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as UploadFileInfo
        return fileSize == other.fileSize && dateModified == other.dateModified && name == other.name
    }

    fun setId(id: String): UploadFileInfo {
        this.id = id
        return this
    }

    fun setName(name: String): UploadFileInfo {
        this.name = name
        return this
    }

    fun setMimeType(mimeType: String): UploadFileInfo {
        this.mimeType = mimeType
        // The flags follow the prefix: "video/mp4" sets isVideo and clears isImage, while
        // "application/pdf" clears both.
        this.isVideo = this.mimeType.startsWith("video/")
        this.isImage = this.mimeType.startsWith("image/")
        return this
    }

    fun setSourcePath(sourcePath: String): UploadFileInfo {
        this.sourcePath = sourcePath
        return this
    }

    fun setFileSize(fileSize: Long): UploadFileInfo {
        this.fileSize = fileSize
        return this
    }

    fun setDateAdded(dateAdded: Long): UploadFileInfo {
        this.dateAdded = dateAdded
        return this
    }

    fun getDateModified() = dateModified
    fun getDateAdded() = dateAdded
    fun getMimeType() = mimeType

    fun setDateModified(dateModified: Long): UploadFileInfo {
        this.dateModified = dateModified
        return this
    }

    override fun hashCode(): Int {
        var result = 31 + name.hashCode()
        // Folds the high 32 bits into the low ones as Long.hashCode does; e.g. fileSize 4294967297
        // xor its high word 1 becomes 4294967296, whose low 32 bits give 0.
        result = 31 * result + (fileSize xor fileSize.ushr(32)).toInt()
        result = 31 * result + (dateModified xor dateModified.ushr(32)).toInt()
        return result
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
