// Stand-in for React Native's native array (C++ folly::dynamic behind JNI): the values live in Java.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;
import java.util.ArrayList;
import java.util.List;

public abstract class NativeArray implements NativeArrayInterface {
  /** Stored as NativeMap.store gives them. */
  final List<Object> mValues = new ArrayList<>();

  protected NativeArray(HybridData hybridData) {}

  @Override
  public String toString() {
    return mValues.toString();
  }
}
