/*
 * Registers the ReactNativeAudioPlayerView component with React Native. It creates the views,
 * declares which direct events they may emit, and forwards the src prop. After every batch of prop
 * updates the view is told to connect its observers. As a result, setPlaylistItems from setSrc has
 * already run before connectObservers in the same batch.
 */
package com.selrovik.reactnative.audioplayer.react

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.selrovik.reactnative.audioplayer.models.PlayerEvent

class ReactNativeAudioPlayerViewManager() : SimpleViewManager<ReactNativeAudioPlayerView>() {

    private val REACT_CLASS = "ReactNativeAudioPlayerView"
    private val PROP_SRC_ID = "id"
    private val PROP_SRC_ITEMS = "items"

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun createViewInstance(themedReactContext: ThemedReactContext): ReactNativeAudioPlayerView {
        return ReactNativeAudioPlayerView(themedReactContext)
    }

    /**
     * Each event is exported with its own title as registrationName, so JS props named after
     * ON_CLIENT_ACTION, ON_CLOSE and ON_ERROR receive them.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        return MapBuilder.of<String, Any>(
            PlayerEvent.ON_CLIENT_ACTION.title,
            MapBuilder.of("registrationName", PlayerEvent.ON_CLIENT_ACTION.title),
            PlayerEvent.ON_CLOSE.title,
            MapBuilder.of("registrationName", PlayerEvent.ON_CLOSE.title),
            PlayerEvent.ON_ERROR.title,
            MapBuilder.of("registrationName", PlayerEvent.ON_ERROR.title)
        )
    }



    @ReactProp(name = "src")
    fun setSrc(view: ReactNativeAudioPlayerView?, src: ReadableMap?) {
        // A null view or an incomplete src leaves the view's current playlist unchanged.
        if (view != null) {
            // src must be non-null with a string "id" and an array "items"; otherwise it is ignored.
            val itemsId = if (src != null && src.hasKey(PROP_SRC_ID)) src.getString(PROP_SRC_ID) else null;
            val items = if (src != null && src.hasKey(PROP_SRC_ITEMS)) src.getArray(PROP_SRC_ITEMS) else null;
            if (itemsId != null && items != null) {
                view.setPlaylistItems(itemsId, items)
            }
        };
    }

    override fun onAfterUpdateTransaction(view: ReactNativeAudioPlayerView) {
        super.onAfterUpdateTransaction(view)
        // Runs after every update transaction, not only the first, so connectObservers is called
        // again each time props change.
        view.connectObservers()
    }
}
