/*
 * Checks how the launcher follows login and service-state broadcasts: the quick-lock flag at the
 * first check, pinning on user presence, the delayed launcher start after a successful service
 * state, and a single unlock after recreation. The first check is replayed by setting the private
 * static firstTime back to true by reflection. Tests share the static registrationState and the
 * lock-task state, and leaveLockTask drops the pin so a later broadcast has one to restore.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.ActivityManager
import android.content.Intent
import com.jaltatia.endpoint.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first login check happens once a process: the test of it runs first. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LoginStateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activityManager get() = app.getSystemService(ActivityManager::class.java)

    private fun leaveLockTask() {
        // Sets the shadow to no lock task, as if the user left the pinned task, then drops earlier
        // starts.
        shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        drainStarted()
    }

    @Test
    fun a_firstCheckClearsQuickLockOnlyWhileUnregisteredThenLoginAndUnlockPin() {
        val quickLock = Utils.getQuickLockSharedPreferences(app)
        // Set before any boot so the first check finds it.
        quickLock.edit().putBoolean("is-lock-pressed", true).apply()
        phone().use { phone ->
            phone.boot()
            // Full teardown, so the next boot creates a new launcher.
            phone.kiosk.pause().stop().destroy()
        }
        assertTrue("registered at the first check", quickLock.getBoolean("is-lock-pressed", false))
        // The field is static, hence the null receiver; true makes the next boot run the first
        // check again.
        FullscreenLauncherActivity::class.java.getDeclaredField("firstTime").apply { isAccessible = true }.setBoolean(null, true)
        phone("login.state" to "0", "config.InitialScreen" to "HOMESCREEN").use { phone ->
            phone.boot()
            // With login state 0 that check must clear the flag and record state 0.
            assertFalse(quickLock.getBoolean("is-lock-pressed", true))
            assertEquals(0, FullscreenLauncherActivity.registrationState)

            leaveLockTask()
            // The broadcast's loginstate extra must become registrationState.
            app.sendBroadcast(Intent(FullscreenLauncherActivity.LOGIN_STATE_CHANGED).putExtra("loginstate", 4))
            Phone.settle()
            assertEquals(4, FullscreenLauncherActivity.registrationState)
            // Once logged in, USER_PRESENT must pin again and start the launcher.
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            Phone.settle()
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
            assertEquals(FullscreenLauncherActivity::class.java.name, nextStarted()!!.component!!.className)
        }
    }

    @Test
    fun b_serviceStateSuccessStartsTheLauncherWhichPinsWhenShown() = phone().use { phone ->
        phone.boot()
        // One base intent, copied per status so extras never carry over.
        val change = Intent(FullscreenLauncherActivity.SERVICE_STATE_CHANGE)
        drainStarted()
        app.sendBroadcast(Intent(change).putExtra("status", "SUCCESS"))
        Phone.settle(100)
        // Real time for a start from a background thread; still pinned, nothing may start.
        Thread.sleep(500)
        assertNull("already pinned: the kiosk is in front", nextStarted())

        Phone.settle(6000) // LoginStateReceiver's own start, 5 s on
        // Its drain also consumes the delayed start released above.
        leaveLockTask()
        app.sendBroadcast(Intent(change).putExtra("status", "FAILED"))
        // FAILED starts nothing, even unpinned and 6 s on.
        Phone.settle(6000)
        assertNull(nextStarted())

        app.sendBroadcast(Intent(change).putExtra("status", "SUCCESS"))
        Phone.settle(100)
        // Unpinned, SUCCESS starts the launcher from a background thread, hence awaitStarted.
        val started = awaitStarted()
        assertEquals(FullscreenLauncherActivity.SERVICE_STATE_CHANGE, started!!.getStringExtra("from-action"))
        // Delivering that start to the running launcher must pin it.
        phone.deliver(started)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
    }

    @Test
    fun c_recreatedLauncherHandlesAnUnlockOnce() =
        phone("cp.config" to cpConfig("SET DEFAULT_PIN_APP com.example.mail")).use { phone ->
            phone.boot()
            // The second boot recreates the launcher; the count below must still be one.
            phone.kiosk.pause().stop().destroy()
            phone.boot()
            drainStarted()
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            Phone.settle()
            // One USER_PRESENT must open the CP config's default pin app exactly once.
            assertEquals(1, generateSequence { nextStarted() }.count { it.component!!.packageName == "com.example.mail" })
        }
}
