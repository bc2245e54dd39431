/*
 * Measures throughput: the start time is taken on construction, and setBytes records the byte
 * count and the end time, so it must be called before elapsedSeconds or toString are read.
 */
package com.selrovik.keystone.android.upload.model

import java.text.DecimalFormat
import java.text.NumberFormat

class TransferSpeedMeter {
    private val startTime = System.currentTimeMillis()
    private var endTime: Long = 0

    var bytes: Int = 0
        private set

    val elapsedSeconds: Double
        get() = (endTime - startTime).toDouble() / 1000


    fun setBytes(b: Int): TransferSpeedMeter {
        endTime = System.currentTimeMillis()
        bytes = b
        return this
    }

    override fun toString(): String {
        val numberFormat: NumberFormat = DecimalFormat("0.##")
        // Example: 2097152 bytes over 2000 ms prints [2 MB in 2 sec] 1 MB/s.
        val MBytes = bytes / 1024.0 / 1024.0
        val sec = (endTime - startTime).toDouble() / 1000
        return "[" + numberFormat.format(MBytes) + " MB in " + numberFormat.format(sec) + " sec]" + " " + numberFormat.format(MBytes / sec) + " MB/s"
    }
}
