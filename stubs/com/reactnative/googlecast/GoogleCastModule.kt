// Stand-in for react-native-google-cast's module (npm react-native-google-cast): MainActivity calls
// only its static initializeCast, which hands on to play-services-cast-framework.
package com.reactnative.googlecast

import android.app.Activity
import androidx.core.content.ContextCompat
import com.google.android.gms.cast.framework.CastContext

class GoogleCastModule {
  companion object {
    /** Starts the shared CastContext, which takes its options from the manifest's provider. */
    @JvmStatic
    fun initializeCast(activity: Activity) {
      CastContext.getSharedInstance(activity, ContextCompat.getMainExecutor(activity))
    }
  }
}
