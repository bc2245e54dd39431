// Stand-in for apptentive-react-native's RNApptentiveModule (npm): the native module JavaScript reaches by that name; no Apptentive SDK.
package com.apptentive.android.sdk.reactlibrary

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class RNApptentiveModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "RNApptentiveModule"
}
