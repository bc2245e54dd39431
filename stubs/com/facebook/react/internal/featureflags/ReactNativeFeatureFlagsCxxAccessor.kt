// Stand-in for React Native's C++ feature flags (JNI): the flags are kept in Java by the library's
// own local accessor.
package com.facebook.react.internal.featureflags

import java.lang.reflect.Proxy

public class ReactNativeFeatureFlagsCxxAccessor private constructor(private val flags: Flags) :
    ReactNativeFeatureFlagsAccessor by flags.forward {
  public constructor() : this(Flags())

  /** Each start of the app (one per test under Robolectric) sets the flags afresh. */
  override fun override(provider: ReactNativeFeatureFlagsProvider) {
    flags.current = ReactNativeFeatureFlagsLocalAccessor().also { it.override(provider) }
  }

  override fun dangerouslyReset() {
    flags.current = ReactNativeFeatureFlagsLocalAccessor()
  }

  private class Flags {
    var current = ReactNativeFeatureFlagsLocalAccessor()
    val forward =
        Proxy.newProxyInstance(
            ReactNativeFeatureFlagsAccessor::class.java.classLoader,
            arrayOf(ReactNativeFeatureFlagsAccessor::class.java)) { _, method, args ->
              method.invoke(current, *(args ?: emptyArray()))
            } as ReactNativeFeatureFlagsAccessor
  }
}
