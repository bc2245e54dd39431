package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.OutputStream
import ly.img.android.IMGLY

/**
 * Helper for read and write access via [Uri]
 */
class Encoder {

   companion object {

      /**
       * Open and return a [OutputStream] to the content behind the given [Uri]
       *
       * @param uri is a [Uri] to a document or file
       */
      @JvmStatic
      fun createOutputStream(uri: Uri): OutputStream? {
         val contentResolver = IMGLY.getAppContext().contentResolver
         // ContentResolver.openOutputStream opens in write mode. It can return null, and it throws
         // FileNotFoundException when no provider serves the uri.
         return contentResolver.openOutputStream(uri)
      }

      /**
       * Open and return a [FileDescriptor] to the content behind the given [Uri]
       *
       * @param uri is a [Uri] to a document or file
       */
      @JvmStatic
      @Throws(FileNotFoundException::class)
      fun getFileDescriptor(uri: Uri): FileDescriptor? {
         val contentResolver = IMGLY.getAppContext().contentResolver
         // The "rw" mode opens the content for both reading and writing. Only the raw descriptor
         // is returned, which MediaMuxer takes directly on Android O and later.
         val fileDescriptor = contentResolver.openFileDescriptor(uri, "rw")
         return fileDescriptor?.fileDescriptor
      }
   }
}
