// Stand-in for React Native's native readable map: reads the values NativeMap holds in Java.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReadableNativeMap extends NativeMap implements ReadableMap {
  protected ReadableNativeMap(HybridData hybridData) {
    super(hybridData);
  }

  /**
   * Always 0, whereas React Native's counts the JNI transfers that fill native maps.
   */
  public static int getJNIPassCounter() {
    return 0;
  }

  private Object value(String name) {
    if (!mValues.containsKey(name)) throw new NoSuchKeyException(name);
    return mValues.get(name);
  }

  @Override public boolean hasKey(String name) { return mValues.containsKey(name); }
  @Override public boolean isNull(String name) { return value(name) == null; }
  /**
   * A value of another type throws ClassCastException here, as in the other typed getters, where
   * React Native throws UnexpectedNativeTypeException.
   */
  @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
  @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
  @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }
  @Override public long getLong(String name) { return ((Number) value(name)).longValue(); }
  // As in React Native, the nullable getters give null for a missing key, the others throw.
  @Override public String getString(String name) { return (String) mValues.get(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) mValues.get(name); }
  @Override public ReadableNativeMap getMap(String name) { return (ReadableNativeMap) mValues.get(name); }
  @Override public ReadableType getType(String name) { return typeOf(value(name)); }
  @Override public Dynamic getDynamic(String name) { return DynamicFromMap.create(this, name); }
  @Override public Iterator<Map.Entry<String, Object>> getEntryIterator() { return mValues.entrySet().iterator(); }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = mValues.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> e : mValues.entrySet()) map.put(e.getKey(), plain(e.getValue()));
    return map;
  }

  @Override public int hashCode() { return mValues.hashCode(); }

  @Override
  public boolean equals(Object other) {
    return other instanceof ReadableNativeMap && mValues.equals(((ReadableNativeMap) other).mValues);
  }
}
