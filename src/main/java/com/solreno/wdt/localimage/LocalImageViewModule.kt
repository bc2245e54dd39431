/*
 * Native module registered under the view manager's REACT_CLASS name; it exposes no methods.
 */
package com.solreno.wdt.localimage

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class LocalImageViewModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return LocalImageViewManager.REACT_CLASS
    }


}
