package com.solreno.wdt.lormetec

import com.facebook.react.ReactActivity

class RNLormeTecActivity : ReactActivity() {
    /**
     * This name has to match the component registered on the JavaScript side for the share screen.
     */
    override fun getMainComponentName(): String = "LormeTec"

    /**
     * Only an AssertionError from super.onPause is swallowed; any other exception still
     * propagates.
     */
    override fun onPause() {
        try {
            super.onPause()
        } catch (err: AssertionError) {
            // An AssertionError raised while pausing is ignored
        }
    }
}
