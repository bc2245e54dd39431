// Stand-in for react-native-google-cast's module (npm react-native-google-cast): MainActivity calls
// only its static initializeCast.
package com.reactnative.googlecast

import android.app.Activity

class GoogleCastModule {
  companion object {
    @JvmStatic
    fun initializeCast(activity: Activity) {}
  }
}
