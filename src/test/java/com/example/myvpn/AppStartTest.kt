/*
 * Checks MyVpnApplication's startup: Crashlytics collection is on with the app_version key, and
 * Timber holds a single CrashlyticsTree. The tree must forward only warnings and above to the
 * Crashlytics logs, and record only the throwables passed with them.
 */
package com.example.myvpn

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSetsUpCrashReportingAndForwardsWarningsOnly() {
        val app = ApplicationProvider.getApplicationContext<MyVpnApplication>()
        val crashlytics = FirebaseCrashlytics.getInstance()
        assertTrue(crashlytics.collectionEnabled)
        assertEquals("1.0.0", crashlytics.customKeys["app_version"])
        assertTrue(Timber.forest().single() is MyVpnApplication.CrashlyticsTree)
        val failure = IllegalStateException("boom")

        Timber.tag("Net").w(failure, "request failed")
        Timber.tag("Net").d("debug line")
        Timber.tag("Net").i("info line")

        // The forwarded line is tag, colon, message, then a newline; what follows is not checked.
        assertTrue(crashlytics.logs.last { it.startsWith("Net") }.startsWith("Net: request failed\n"))
        assertFalse(crashlytics.logs.any { "debug line" in it || "info line" in it })
        assertEquals(failure, crashlytics.recordedExceptions.last())
        assertEquals(app, app.applicationContext)
    }

    @Test
    fun treeDropsBelowWarnAndRecordsOnlyGivenThrowables() {
        val tree = MyVpnApplication.CrashlyticsTree()
        val crashlytics = FirebaseCrashlytics.getInstance()
        val before = crashlytics.recordedExceptions.size
        // An untagged error is logged with "null" as its tag. The throwable passed to i is below
        // warn, so neither call adds a recorded exception.
        tree.e("no tag")
        tree.i(RuntimeException(), "dropped")
        assertEquals("null: no tag", crashlytics.logs.last())
        assertEquals(before, crashlytics.recordedExceptions.size)
    }
}
