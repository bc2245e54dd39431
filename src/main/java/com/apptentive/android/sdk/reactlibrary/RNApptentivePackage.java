/*
 * Registers native code with React Native: the package supplies one bridge module, an
 * RNApptentiveModule built on the app context, and no view managers.
 */
package com.apptentive.android.sdk.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNApptentivePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
    return Arrays.<NativeModule>asList(
        new RNApptentiveModule(reactApplicationContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    // No custom views are exposed, so an empty list is returned.
    return Collections.emptyList();
  }
}
