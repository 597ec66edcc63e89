/*
 * Checks the broadcast receivers that start the launcher, LoginStateReceiver on service success
 * and user presence and the restart receiver, and that the launcher registers with the watchdog
 * once however often it boots. launcherStartDelay times each start by moving the clock in 100 ms
 * steps.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.Intent
import com.jaltatia.endpoint.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Sends [intent] and says after how many ms (in steps of 100, up to 6 s) the launcher starts. */
    private fun launcherStartDelay(intent: Intent): Long? {
        app.sendBroadcast(intent)
        // Step 0 runs only what is due now and each later step moves the clock 100 ms, so the
        // result is the clock time of the first start, within one step.
        for (millis in 0L..6000L step 100) {
            Phone.settle(if (millis == 0L) 0 else 100)
            nextStarted()?.let {
                // Any start seen must be the launcher.
                assertEquals(FullscreenLauncherActivity::class.java.name, it.component!!.className)
                return millis
            }
        }
        return null
    }

    @Test
    fun loginStateReceiverStartsTheLauncherForPinnedKiosk() {
        val success = Intent(LoginStateReceiver.SERVICE_STATE_CHANGE).putExtra("status", "SUCCESS")
        phone().use {
            // SUCCESS starts the launcher 5000 ms later; USER_PRESENT below shows on the first
            // step after 0.
            assertEquals(5000L, launcherStartDelay(success))
            assertNull(launcherStartDelay(Intent(success).putExtra("status", "FAILED")))
            assertEquals(100L, launcherStartDelay(Intent(Intent.ACTION_USER_PRESENT)))
        }
        // The kiosk is not in PinApp, so neither broadcast starts it.
        phone("config.PinApp" to "com.example.mail").use {
            assertNull(launcherStartDelay(success))
            assertNull(launcherStartDelay(Intent(Intent.ACTION_USER_PRESENT)))
        }
    }

    @Test
    fun restartReceiverStartsTheLauncherAndTheLauncherRegistersWithWatchdogOnce() = phone().use { phone ->
        assertEquals(0L, launcherStartDelay(Intent("com.jaltatia.endpoint.action.RESTART")))
        phone.boot()
        phone.boot()
        // Two boots, but only one WATCHDOG_REGISTER broadcast.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == "jaltatia.intent.action.WATCHDOG_REGISTER" })
    }
}
