/*
 * ObjectBox entity holding one indexed hash and, through a backlink, each HashFileId whose
 * hashFile points at it, so one hash can map to many file ids.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Backlink
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Index
import io.objectbox.relation.ToMany

@Entity
class HashFile {

    constructor(id: Long, hash: String, fileId: ToMany<HashFileId>) {
        this.id = id
        this.hash = hash
        this.fileId = fileId
    }

    constructor(hash: String) {
        this.hash = hash
    }

    constructor() {
        this.hash = ""
    }

    @io.objectbox.annotation.Id
    var id: Long = 0

    @Index
    lateinit var hash: String

    @Backlink
    lateinit var fileId: ToMany<HashFileId>

    @JvmField @Transient var __boxStore: io.objectbox.BoxStore? = null

    /**
     * Runs before every secondary constructor body, so the relation exists on the one- and
     * no-argument paths; the three-argument constructor then replaces it with the passed list.
     */
    init {
        fileId = ToMany(this, HashFileInfo.hashFileIdRelation)
    }
}
