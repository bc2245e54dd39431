// Stand-in for React Native's native readable array: reads the values NativeArray holds in Java.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;
import java.util.ArrayList;

public class ReadableNativeArray extends NativeArray implements ReadableArray {
  protected ReadableNativeArray(HybridData hybridData) {
    super(hybridData);
  }

  /**
   * Always 0, whereas React Native's counts the JNI transfers that fill native arrays.
   */
  public static int getJNIPassCounter() {
    return 0;
  }

  @Override public int size() { return mValues.size(); }
  @Override public boolean isNull(int index) { return mValues.get(index) == null; }
  @Override public boolean getBoolean(int index) { return (Boolean) mValues.get(index); }
  @Override public double getDouble(int index) { return ((Number) mValues.get(index)).doubleValue(); }
  @Override public int getInt(int index) { return ((Number) mValues.get(index)).intValue(); }
  @Override public long getLong(int index) { return ((Number) mValues.get(index)).longValue(); }
  @Override public String getString(int index) { return (String) mValues.get(index); }
  @Override public ReadableNativeArray getArray(int index) { return (ReadableNativeArray) mValues.get(index); }
  @Override public ReadableNativeMap getMap(int index) { return (ReadableNativeMap) mValues.get(index); }
  @Override public ReadableType getType(int index) { return NativeMap.typeOf(mValues.get(index)); }
  @Override public Dynamic getDynamic(int index) { return DynamicFromArray.create(this, index); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : mValues) list.add(NativeMap.plain(value));
    return list;
  }

  @Override public int hashCode() { return mValues.hashCode(); }

  @Override
  public boolean equals(Object other) {
    return other instanceof ReadableNativeArray && mValues.equals(((ReadableNativeArray) other).mValues);
  }
}
