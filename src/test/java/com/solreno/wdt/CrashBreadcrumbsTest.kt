package com.solreno.wdt

import com.facebook.common.logging.FLog
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CrashBreadcrumbsTest {
  @Test
  fun aLogLineReachesTheCrashLog() {
    FLog.e("Net", "route lost")

    assertTrue(ShadowLog.getLogsForTag("Net").any { it.msg == "route lost" })
    // Crashlytics writes its session log in the background, in the files of the app Firebase
    // started with (the first one in this test run).
    val files = FirebaseApp.getInstance().applicationContext.filesDir
    val line = "Priority: 6Tag: NetMessage: route lost"
    val deadline = System.currentTimeMillis() + 10_000
    while (files.walk().none { it.name == "userlog" && String(it.readBytes(), Charsets.UTF_8).contains(line) }) {
      assertTrue("not in the crash log: $line", System.currentTimeMillis() < deadline)
      Thread.sleep(50)
    }
  }
}
