/*
 * Closable resource that can produce a copy of its Drawable, possibly null.
 */
package app.drawable

import android.graphics.drawable.Drawable

interface DrawableSource: ClosableResource {
    fun copyDrawable(): Drawable?
}
