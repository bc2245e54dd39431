/*
 * A React Native native module with no methods, registered under the web image view manager's
 * name.
 */
package com.solreno.wdt.webimage

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class WebImageViewModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * JavaScript reaches this module under the same name as the view manager.
     */
    override fun getName(): String = WebImageViewManager.REACT_CLASS
}
