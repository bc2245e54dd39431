// Stand-in for React Native's native map (C++ folly::dynamic behind JNI): the values live in Java.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class NativeMap {
  /** Booleans, Doubles (ints too, as JavaScript numbers), Longs, Strings, maps, arrays, nulls. */
  final Map<String, Object> mValues = new LinkedHashMap<>();

  public NativeMap(HybridData hybridData) {}

  /** The stored form of a value: Java maps and lists become native ones, numbers Doubles. */
  static Object store(Object value) {
    if (value instanceof ReadableNativeMap || value instanceof ReadableNativeArray) return value;
    if (value instanceof Integer || value instanceof Float || value instanceof Short) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof ReadableMap) return store(((ReadableMap) value).toHashMap());
    if (value instanceof ReadableArray) return store(((ReadableArray) value).toArrayList());
    if (value instanceof Map) {
      WritableNativeMap map = new WritableNativeMap();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        map.mValues.put((String) e.getKey(), store(e.getValue()));
      }
      return map;
    }
    if (value instanceof List) {
      WritableNativeArray array = new WritableNativeArray();
      for (Object item : (List<?>) value) array.mValues.add(store(item));
      return array;
    }
    return value;
  }

  /** The plain Java form: nested maps as HashMaps, arrays as ArrayLists. */
  static Object plain(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
