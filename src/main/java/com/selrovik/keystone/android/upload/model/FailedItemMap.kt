/*
 * Defines an ObjectBox entity holding a single file id. The one-argument constructor leaves id at
 * 0, so ObjectBox assigns a new id when the entity is first put.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Entity

@Entity
class FailedItemMap {
  var id: Long = 0L
  val fileId: String

  constructor(id: Long, fileId: String) {
    this.id = id
    this.fileId = fileId
  }

  constructor(fileId: String) {
    this.fileId = fileId
  }

  constructor() {
    fileId = ""
  }
}
