/*
 * Resolves every URI to itself, ignoring the shouldClone argument.
 */
package app.uri

import android.net.Uri

object PassThroughUriResolver : UriResolver {
    override fun resolve(uri: Uri, shouldClone: Any?): Uri = uri
}
