/*
 * Each call builds a j_2 from the configuration's fields, the stored database name, file and
 * stream provider, and whatever the delegate factory returns.
 */
package app.database

import androidx.room.j_2
import t0.h_2
import java.io.File
import java.io.InputStream
import java.util.concurrent.Callable

class CopyOpenHelperFactory(private val databaseName: String?, private val file: File?, private val inputStreamProvider: Callable<InputStream>?, private val delegate: h_2.c_2) : h_2.c_2 {
    override fun a(configuration: h_2.b_2): h_2 {
        return j_2(configuration.a, this.databaseName, this.file, this.inputStreamProvider, configuration.c.a, delegate.a(configuration))
    }
}
