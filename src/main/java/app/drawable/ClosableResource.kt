package app.drawable

import java.io.Closeable

/**
 * A decoded resource that can be closed, with its size in pixels and bytes.
 */
interface ClosableResource : Closeable {
    fun isClosed(): Boolean

    fun getWidth(): Int

    fun getHeight(): Int

    fun getByteCount(): Int
}
