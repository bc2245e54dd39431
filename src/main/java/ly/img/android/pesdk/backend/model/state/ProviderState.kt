package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * This [ImglyState] informs listeners about provider updates
 */
open class ProviderState : ImglyState() {

    protected val updateListener = UpdateMap()

    /**
     * Adds an [OnProviderUpdate] Listener to the [ProviderState]
     *
     * @param listener the [OnProviderUpdate] Listener
     */
    fun addProviderUpdateListener(listener: OnProviderUpdate) {
        updateListener.add(listener)
    }

    /**
     * Removes an [OnProviderUpdate] Listener from the [ProviderState]
     *
     * @param listener the [OnProviderUpdate] Listener
     */
    fun removeProviderUpdateListener(listener: OnProviderUpdate) {
        updateListener.remove(listener)
    }


    /**
     * Calling this method dispatches the corresponding [Event.WEATHER_PROVIDER_UPDATE] and inform the
     * [OnProviderUpdate] Listener.
     */
    fun updateProvider(providerName: String) {
        // Only the weather provider has its own event. Other names dispatch no event but still
        // reach the listeners below.
        when (providerName) {
            WEATHER_PROVIDER_NAME -> {
                dispatchEvent(Event.WEATHER_PROVIDER_UPDATE)
            }
        }
        // Listeners are told about every name, including unknown ones, so they must filter by
        // providerName themselves.
        updateListener.onProviderUpdate(providerName)
    }

    @ImglyEvents
    object Event {
        /**
         * The prefix is "SmartStickerConfig", not this class's name. Subscribers must use the
         * constant rather than build the string.
         */
        private const val CLASS = "SmartStickerConfig"

        const val WEATHER_PROVIDER_UPDATE = "$CLASS.WEATHER_PROVIDER_UPDATE"

    }

    /**
     * Class which holds a list of [OnProviderUpdate] listener
     *
     * @see OnProviderUpdate
     */
    protected class UpdateMap : WeakCallSet<OnProviderUpdate>() {

        /**
         * Runs [OnProviderUpdate.onProviderUpdate]
         *
         * @param providerName name of the provider which state was updated
         */
        internal fun onProviderUpdate(providerName: String) {
            // The trailing () runs the runnable immediately. The listener loop follows
            // ThreadUtils.MainThreadRunnable's threading rules, not the caller's.
            object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    for (providerUpdate in this@UpdateMap) {
                        providerUpdate.onProviderUpdate(providerName)
                    }
                }
            }()
        }
    }

    /**
     * Interface Definition for a listener on [ProviderState] update
     */
    interface OnProviderUpdate {

        /**
         * Event triggered if a provider config changes.
         *
         * @param providerName name the updated provider
         */
        fun onProviderUpdate(providerName: String)
    }


    companion object {
        /**
         * updateProvider matches this by exact, case-sensitive string equality.
         */
        const val WEATHER_PROVIDER_NAME = "WeatherProvider"
    }
}
