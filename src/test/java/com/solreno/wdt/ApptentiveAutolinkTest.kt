/*
 * Checks that the app's JavaScript context can find the autolinked module by its name,
 * RNApptentiveModule.
 */
package com.solreno.wdt

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApptentiveAutolinkTest {
  @Test
  fun theAutolinkedPackageGivesItsModule() {
    assertNotNull(JavaScript(RuntimeEnvironment.getApplication()).context.module("RNApptentiveModule"))
  }
}
