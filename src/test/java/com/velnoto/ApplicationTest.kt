/*
 * Checks under Robolectric that the created Application is the app's own class and that its
 * start-up makes OneSignal device state available and logs OneSignal and AppsFlyer messages.
 */
package com.velnoto

import com.onesignal.OneSignal
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    @Test
    fun onCreateInitialisesOneSignalAndAppsFlyer() {
        assertTrue(RuntimeEnvironment.getApplication() is Application)
        assertNotNull(OneSignal.getDeviceState())
        // Only the message text is kept, so the checks below match on plain strings.
        val logs = ShadowLog.getLogsForTag("Surebet").map { it.msg }
        assertTrue(logs.any { it.startsWith("OneSignal subscriberId") })
        assertTrue("Initializing Appsflyer" in logs)
    }
}
