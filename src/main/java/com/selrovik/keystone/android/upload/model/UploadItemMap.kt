/*
 * ObjectBox entity tying a taskId, an auto-backup flag and a creation time to UploadParams, which
 * the nested converter stores as a JSON string through Gson. taskId is indexed for lookups by
 * task.
 */
package com.selrovik.keystone.android.upload.model

import com.google.gson.Gson
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Index
import io.objectbox.converter.PropertyConverter

@Entity
class UploadItemMap {
    class UploadItemConverter : PropertyConverter<UploadParams, String> {
        override fun convertToDatabaseValue(entityProperty: UploadParams?): String? {
            // Null params are stored as a null column value rather than as JSON.
            entityProperty?.let {
                return Gson().toJson(it)
            }
            return null
        }

        override fun convertToEntityProperty(databaseValue: String?): UploadParams? {
            return databaseValue?.let {
                // Malformed or incompatible JSON is caught and read back as null, so callers must
                // handle a missing uploadParams.
                try {
                    Gson().fromJson(it, UploadParams::class.java)
                } catch (exception: Exception) {
                    null
                }
            }
        }
    }

    constructor(id: Long, taskId: String, isAutoBackup: Boolean, uploadParams: UploadParams) {
        this.id = id
        this.taskId = taskId
        this.isAutoBackup = isAutoBackup
        this.uploadParams = uploadParams
    }

    constructor(taskId: String, isAutoBackup: Boolean, uploadParams: UploadParams) {
        this.taskId = taskId
        this.isAutoBackup = isAutoBackup
        this.uploadParams = uploadParams
    }

    constructor()

    @io.objectbox.annotation.Id(assignable = true)
    var id: Long = 0

    @Index
    var taskId: String = ""

    /**
     * Defaults to the wall-clock time when the object is constructed; none of the constructors set
     * it.
     */
    var dateCreated: Long = System.currentTimeMillis()

    var isAutoBackup: Boolean = false

    @Convert(converter = UploadItemConverter::class, dbType = String::class)
    var uploadParams: UploadParams? = null
}
