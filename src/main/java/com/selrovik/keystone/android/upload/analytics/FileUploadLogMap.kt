/*
 * Persists one upload's log as an ObjectBox entity, with completion and failure flags beside it.
 * The task id and auto-backup flag are copied out of the UploadLog into plain columns. The log
 * itself is stored as Gson JSON text through the nested converter, so it is rebuilt on load
 * without its own columns.
 */
package com.selrovik.keystone.android.upload.analytics

import com.google.gson.Gson
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.converter.PropertyConverter

@Entity
class FileUploadLogMap {
    @Id
    var id: Long = 0
    var taskId: String? = null
    var isAutoBackup = false
    var isCompleted = false
    var isFailed = false

    @Convert(converter = FileUploadLogConverter::class, dbType = String::class)
    var fileUploadLog: UploadLog? = null

    constructor() {}

    /**
     * taskId and isAutoBackup are copied from the log only here, so later changes to the log's
     * parameters do not reach these columns.
     */
    constructor(isCompleted: Boolean, isFailed: Boolean, fileUploadLog: UploadLog) {
        taskId = fileUploadLog.getId()
        isAutoBackup = fileUploadLog.isAutoUpload()
        this.isCompleted = isCompleted
        this.isFailed = isFailed
        this.fileUploadLog = fileUploadLog
    }

    class FileUploadLogConverter : PropertyConverter<UploadLog?, String?> {
        override fun convertToEntityProperty(databaseValue: String?): UploadLog? {
            // A null column reads back as a null log.
            databaseValue?: return null
            return try {
                Gson().fromJson(databaseValue, UploadLog::class.java)
            } catch (e: Exception) {
                // Any parse failure yields null instead of throwing, so a malformed row still
                // loads, just without its log.
                null
            }
        }

        override fun convertToDatabaseValue(entityProperty: UploadLog?): String? {
            entityProperty ?: return null
            return Gson().toJson(entityProperty)
        }
    }
}
