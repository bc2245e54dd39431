// Stand-in for React Native's C++ feature flags (JNI): the flags are kept in Java by the library's
// own local accessor.
package com.facebook.react.internal.featureflags

public class ReactNativeFeatureFlagsCxxAccessor(
    private val local: ReactNativeFeatureFlagsLocalAccessor = ReactNativeFeatureFlagsLocalAccessor()
) : ReactNativeFeatureFlagsAccessor by local {
  /** Each start of the app (one per test under Robolectric) sets the flags afresh. */
  override fun override(provider: ReactNativeFeatureFlagsProvider) {
    local.dangerouslyReset()
    local.override(provider)
  }
}
