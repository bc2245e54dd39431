@file:JvmName("ImglySettingsKt")

package ly.img.android.pesdk.backend.model.state.manager

/**
 * Returns this configStateObject after applying the specified [block] of configurations.
 */
inline fun <reified T : Settings<*>> SettingsList.configure(block: T.() -> Unit): SettingsList {
  // Returns the list, not the state, so configure calls can be chained.
  return apply { getSettingsModel(T::class.java).apply(block) }
}
