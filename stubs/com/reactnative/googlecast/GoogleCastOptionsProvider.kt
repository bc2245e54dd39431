// Stand-in for react-native-google-cast's GoogleCastOptionsProvider (npm): the base of the app's Cast options provider.
package com.reactnative.googlecast

import android.content.Context
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

abstract class GoogleCastOptionsProvider : OptionsProvider {
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
