package com.facebook.react;

import com.apptentive.android.sdk.reactlibrary.RNApptentivePackage;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * React Native's autolinking output: the main package and the packages of the native libraries
 * that the app's JavaScript dependencies bring.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(null),
      new RNApptentivePackage(),
      new com.selrovik.reactnative.audioplayer.ReactNativeAudioPlayerPackage()
    ));
  }
}
