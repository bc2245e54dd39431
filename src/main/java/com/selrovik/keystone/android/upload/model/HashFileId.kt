/*
 * ObjectBox entity for one indexed file id, linked by a to-one relation to its HashFile;
 * HashFile's backlink list is the other side of this link.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Index
import io.objectbox.relation.ToOne

@Entity
class HashFileId {

    constructor()

    constructor(fileId: String) {
        this.fileId = fileId
    }

    @io.objectbox.annotation.Id
    var id: Long = 0

    lateinit var hashFile: ToOne<HashFile>

    @JvmField @Transient var __boxStore: io.objectbox.BoxStore? = null

    init {
        hashFile = ToOne(this, HashFileIdInfo.hashFileRelation)
    }

    @Index
    var fileId: String? = null

    /**
     * Equal only when other is a HashFileId whose fileId is non-null, non-empty and matches this
     * fileId; id and the hashFile link play no part.
     */
    override fun equals(other: Any?): Boolean {
        if (other is HashFileId) {
            other.fileId?.let { otherFileId ->
                if (otherFileId.isNotEmpty() && otherFileId == fileId) {
                    return true
                }
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return fileId!!.hashCode()
    }

}
