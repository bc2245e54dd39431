/*
 * Wraps a nullable Drawable as a closable resource that hands out fresh copies and reports its
 * size, with zero dimensions once closed.
 */
package app.drawable

import android.graphics.drawable.Drawable

class DrawableResource(private var drawable: Drawable?): ResourceBase(), DrawableSource {

    private var closed = false

    override fun copyDrawable(): Drawable? {
        return drawable?.constantState?.newDrawable()
    }

    override fun close() {
        drawable = null
        closed = true
    }

    override fun getHeight(): Int {
        return drawable?.intrinsicHeight?.takeIf { it >= 0 } ?: 0
    }

    override fun isClosed(): Boolean = closed

    override fun getWidth(): Int {
        return drawable?.intrinsicWidth?.takeIf { it >= 0 } ?: 0
    }

    /**
     * Counts four bytes per pixel, so 100 by 50 gives 20000, and 0 after close.
     */
    override fun getByteCount(): Int = getWidth() * getHeight() * Int.SIZE_BYTES
}
