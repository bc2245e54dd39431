package com.solreno.wdt.photoview

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Sends a photo view's events by code: first to the listeners in the app (the video view follows
 * the photo's zoom and long press), then to JavaScript as the view's direct events.
 */
class EventDispatcher(private val context: ReactContext) {
    class Event(private val type: Int, private val params: ReadableMap?) {
        fun type() = type

        fun params() = params
    }

    lateinit var view: View
    private val listeners = mutableListOf<(Event) -> Unit>()

    fun addEventListener(listener: (Event) -> Unit) {
        listeners += listener
    }

    fun sendEvent(type: Int, params: WritableMap) {
        listeners.forEach { it(Event(type, params)) }
        emit(EVENT_NAMES.getValue(type), params)
    }

    fun dispatchEvent(type: Int) = sendEvent(type, Arguments.createMap())

    fun dispatchStart(assetId: Int) = emit(START, Arguments.createMap().apply { putInt("assetId", assetId) })

    private fun emit(name: String, params: WritableMap) {
        context.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, name, params)
    }

    companion object {
        const val START = "topStart"

        /** The event codes: 1 error, 2 load, 3 load end, 4 load start, 5 tap, 6 view tap, 7 scale, 9 long press. */
        val EVENT_NAMES = mapOf(
            1 to "topError", 2 to "topLoad", 3 to "topLoadEnd", 4 to "topLoadStart", 5 to "topTap",
            6 to "topViewTap", 7 to "topScale", 9 to "topLongPress"
        )
    }
}
