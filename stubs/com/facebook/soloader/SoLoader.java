// Stand-in for SoLoader: the app runs on a JVM, where React Native's native libraries can't load;
// the classes that need them are stand-ins too, so loading a library is a no-op that succeeds.
package com.facebook.soloader;

import android.content.Context;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.NativeLoaderDelegate;

public class SoLoader {
  private static volatile boolean sInitialized;

  public static void init(Context context, boolean nativeExopackage) {
    sInitialized = true;
    NativeLoader.initIfUninitialized(
        new NativeLoaderDelegate() {
          @Override public boolean loadLibrary(String shortName, int flags) { return true; }
          @Override public String getLibraryPath(String libName) { return null; }
          @Override public int getSoSourcesVersion() { return 0; }
        });
  }

  public static void init(Context context, int flags) {
    init(context, false);
  }

  public static void init(Context context, ExternalSoMapping externalSoMapping) {
    init(context, false);
  }

  public static boolean isInitialized() {
    return sInitialized;
  }

  public static boolean loadLibrary(String shortName) {
    return true;
  }

  public static boolean loadLibrary(String shortName, int loadFlags) {
    return true;
  }
}
