/*
 * Loads the cast options provider the way the Cast framework does and checks that its receiver
 * application ID is the app's google_cast_app_id string.
 */
package com.solreno.wdt.googlecast

import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.OptionsProvider
import com.solreno.wdt.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CastOptionsProviderTest {
  @Test
  fun theManifestsProviderCarriesTheAppId() {
    val app = RuntimeEnvironment.getApplication()
    // Without GET_META_DATA, metaData would not be filled in.
    val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
    // As the Cast framework does: the provider class named in the manifest gives the options.
    val provider = Class.forName(metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!)
        .getDeclaredConstructor().newInstance() as OptionsProvider

    // Compared against the string resource, so changing the ID in resources keeps this test
    // passing.
    assertEquals(app.getString(R.string.google_cast_app_id), provider.getCastOptions(app).receiverApplicationId)
  }
}
