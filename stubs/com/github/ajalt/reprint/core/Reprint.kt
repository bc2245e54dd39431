// Stand-in for Reprint (JitPack, not served), the fingerprint library that
// react-native-touch-id-android uses; the app only initializes it. No fingerprint device here.
package com.github.ajalt.reprint.core

import android.content.Context

object Reprint {
  @JvmStatic
  fun initialize(context: Context) {}
}
