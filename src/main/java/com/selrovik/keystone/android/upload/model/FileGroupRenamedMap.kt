/*
 * ObjectBox entity recording a fileGroupId under a caller-assignable id; the no-argument
 * constructor lets ObjectBox build instances when reading.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Entity

@Entity
class FileGroupRenamedMap {
    constructor(id: Long, fileGroupId: String) {
        this.id = id
        this.fileGroupId = fileGroupId
    }

    constructor(fileGroupId: String) {
        this.fileGroupId = fileGroupId
    }

    constructor()

    @io.objectbox.annotation.Id(assignable = true)
    var id: Long = 0
    var fileGroupId: String = ""
}
