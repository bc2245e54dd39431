// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView, not served here): PhotoView 1.2.4, served, under the 2.x name.
package com.github.chrisbanes.photoview

import android.content.Context
import uk.co.senab.photoview.PhotoViewAttacher

open class PhotoView(context: Context) : uk.co.senab.photoview.PhotoView(context) {
    val attacher: PhotoViewAttacher
        get() = iPhotoViewImplementation as PhotoViewAttacher
}
