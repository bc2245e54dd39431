/*
 * Wraps a File as an InputSource: each open() call creates a new FileInputStream, size() reports
 * the file length, and equality and hashing both come from the wrapped File.
 */
package app.file

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class FileSource private constructor(
    val file: File,
) : InputSource {

    override fun open(): InputStream = FileInputStream(file)
    override fun size(): Long = file.length()

    override fun equals(other: Any?): Boolean =
        other is FileSource && file == other.file

    override fun hashCode(): Int = file.hashCode()

    companion object {
        @JvmStatic
        fun of(file: File): FileSource = FileSource(file)

        @JvmStatic
        fun ofNullable(file: File?): FileSource? = FileSource(file ?: return null)
    }
}
