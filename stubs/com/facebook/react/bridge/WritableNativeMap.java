// Stand-in for React Native's native writable map: writes into the values NativeMap holds in Java.
package com.facebook.react.bridge;

import java.util.Map;

public class WritableNativeMap extends ReadableNativeMap implements WritableMap {
  public WritableNativeMap() {
    super(null);
  }

  @Override public void putBoolean(String key, boolean value) { mValues.put(key, value); }
  @Override public void putDouble(String key, double value) { mValues.put(key, value); }
  @Override public void putInt(String key, int value) { mValues.put(key, (double) value); }
  @Override public void putLong(String key, long value) { mValues.put(key, value); }
  @Override public void putNull(String key) { mValues.put(key, null); }
  @Override public void putString(String key, String value) { mValues.put(key, value); }
  /**
   * Takes any ReadableMap here, as putArray and merge take any argument, whereas React Native
   * asserts native ones.
   */
  @Override public void putMap(String key, ReadableMap value) { mValues.put(key, store(value)); }
  @Override public void putArray(String key, ReadableArray value) { mValues.put(key, store(value)); }

  @Override
  public void merge(ReadableMap source) {
    for (Map.Entry<String, Object> e : ((NativeMap) store(source)).mValues.entrySet()) {
      mValues.put(e.getKey(), e.getValue());
    }
  }

  @Override
  public WritableMap copy() {
    WritableNativeMap copy = new WritableNativeMap();
    copy.merge(this);
    return copy;
  }
}
