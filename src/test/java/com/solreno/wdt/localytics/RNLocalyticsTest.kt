package com.solreno.wdt.localytics

import android.app.Application
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.BridgeReactContext
import com.localytics.androidx.Localytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import services.ServicesPackage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RNLocalyticsTest {
    @Test
    fun theModuleReachesLocalyticsOnceEnabled() {
        Localytics.events.clear()
        val module = ServicesPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))
            .single { it.name == "RNLocalytics" } as RNLocalyticsModule
        module.setCustomerId("before")
        assertFalse("before" == Localytics.customerId)
        module.setEnabled(true)
        module.setCustomerId("user-1")
        module.setCustomDimension(2, "gza")
        module.tagEvent(JavaOnlyMap.of("eventName", "Backup Started", "attributes", JavaOnlyMap.of("files", 3)))
        assertTrue(Localytics.integrated)
        assertEquals("user-1", Localytics.customerId)
        assertEquals("gza", Localytics.customDimensions[2])
        assertEquals("Backup Started", Localytics.events.single().name)
        assertEquals(mapOf("files" to "3.0"), Localytics.events.single().attributes)
        module.setEnabled(false)
        assertTrue(Localytics.optedOut)
    }
}
