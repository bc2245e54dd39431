/*
 * ObjectBox entity storing one hash string for a fileId; the id is caller-assignable, and the
 * two-argument constructor leaves it at 0.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Entity

@Entity
class FileHash {
    constructor(id: Long, fileId: String, hash: String) {
        this.id = id
        this.fileId = fileId
        this.hash = hash
    }

    constructor(fileId: String, hash: String) {
        this.fileId = fileId
        this.hash = hash
    }

    constructor()

    @io.objectbox.annotation.Id(assignable = true)
    var id: Long = 0
    var fileId: String = ""
    var hash: String = ""
}
