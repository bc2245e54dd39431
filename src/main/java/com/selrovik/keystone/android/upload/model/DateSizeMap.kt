/*
 * Defines an ObjectBox entity that maps a file id to a pair of Long values, plus a converter that
 * stores that pair as a JSON string. The no-argument constructor leaves fileId empty and pair
 * null. The two-argument constructor leaves id at 0, so ObjectBox assigns a new id on put.
 */
package com.selrovik.keystone.android.upload.model

import app.thumbnail.Pair2
import com.google.gson.Gson
import io.objectbox.annotation.Entity
import io.objectbox.converter.PropertyConverter

@Entity
class DateSizeMap {
  var id: Long = 0L
  val fileId: String
  val pair: Pair2<Long, Long>?

  constructor(id: Long, fileId: String, pair: Pair2<Long, Long>) {
    this.id = id
    this.fileId = fileId
    this.pair = pair
  }

  constructor(fileId: String, pair: Pair2<Long, Long>) {
    this.fileId = fileId
    this.pair = pair
  }

  constructor() {
    fileId = ""
    pair = null
  }

  class DateSizeConverter : PropertyConverter<Pair2<Long, Long>, String> {
    override fun convertToDatabaseValue(entityProperty: Pair2<Long, Long>?): String? {
      // A null pair is stored as a null column value, and the reverse conversion turns null back
      // into null.
      return if (entityProperty == null) {
        null
      } else {
        Gson().toJson(entityProperty)
      }
    }

    override fun convertToEntityProperty(databaseValue: String?): Pair2<Long, Long>? {
      if (databaseValue == null) {
        return null
      }
      // Pair2 is read as a raw type, so both fields come back untyped and have to be cast before
      // toLong. For example, a stored 1024 is read back as 1024.0 and then becomes 1024L.
      val raw = Gson().fromJson(databaseValue, Pair2::class.java)
      // Gson reads the numbers back as Double
      val date = (raw.first as Double).toLong()
      val size = (raw.second as Double).toLong()
      return Pair2(date, size)
    }
  }
}
