// Stand-in for React Native's native writable array: appends to the values NativeArray holds in Java.
package com.facebook.react.bridge;

public class WritableNativeArray extends ReadableNativeArray implements WritableArray {
  public WritableNativeArray() {
    super(null);
  }

  @Override public void pushNull() { mValues.add(null); }
  @Override public void pushBoolean(boolean value) { mValues.add(value); }
  @Override public void pushDouble(double value) { mValues.add(value); }
  @Override public void pushInt(int value) { mValues.add((double) value); }
  @Override public void pushLong(long value) { mValues.add(value); }
  @Override public void pushString(String value) { mValues.add(value); }
  /**
   * Takes any ReadableArray, and pushMap takes any ReadableMap, whereas React Native asserts
   * native ones.
   */
  @Override public void pushArray(ReadableArray value) { mValues.add(NativeMap.store(value)); }
  @Override public void pushMap(ReadableMap value) { mValues.add(NativeMap.store(value)); }
}
