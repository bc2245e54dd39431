/*
 * Calls the RNLocalytics module through the JavaScript helper and checks the state it leaves in
 * Localytics. Calls made before setEnabled(true) must not reach Localytics; calls made afterwards
 * set the customer ID and a custom dimension and tag an event. setEnabled(false) opts out.
 */
package com.solreno.wdt.localytics

import com.localytics.androidx.Localytics
import com.solreno.wdt.JavaScript
import com.solreno.wdt.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RNLocalyticsTest {
    @Test
    fun theModuleReachesLocalyticsOnceEnabled() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val js = JavaScript(RuntimeEnvironment.getApplication())
        js.call("RNLocalytics", "setCustomerId", "before")
        // The call made while disabled leaves the customer ID unset.
        assertNull(Localytics.customerId)
        js.call("RNLocalytics", "setEnabled", true)
        js.call("RNLocalytics", "setCustomerId", "user-1")
        js.call("RNLocalytics", "setCustomDimension", 2, "gza")
        js.call("RNLocalytics", "tagEvent", mapOf("eventName" to "Backup Started", "attributes" to mapOf("files" to 3)))
        assertTrue(Localytics.integrated)
        assertEquals("user-1", Localytics.customerId)
        // Dimension index 2 holds the value set above.
        assertEquals("gza", Localytics.customDimensions[2])
        assertEquals("Backup Started", Localytics.events.single().name)
        // The attribute 3 arrives as the string "3.0", because the number was read as a double
        // before being turned into text.
        assertEquals(mapOf("files" to "3.0"), Localytics.events.single().attributes)
        js.call("RNLocalytics", "setEnabled", false)
        assertTrue(Localytics.optedOut)
    }
}
