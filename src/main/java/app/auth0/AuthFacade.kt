/*
 * Static entry point that hands token refresh straight to Auth0Authentication.
 */
package app.auth0

import android.content.Context

abstract class AuthFacade {

    companion object {
        fun refreshAccessToken(context: Context, allowRetry: Boolean): String =
                Auth0Authentication.refreshAccessToken(context, allowRetry)
    }
}
