/*
 * Checks how the kiosk reacts to call-state changes, the desk-phone media button, a package
 * replace and resetting the preferred launcher. Most tests boot a phone from phone(), set the
 * quick-lock flag and drain earlier starts, so each assertion reads only what the next step
 * starts. Call states go through the shadow TelephonyManager. The button is sent as a MEDIA_BUTTON
 * broadcast, and pressHookButton replays the service start by hand.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.jaltatia.endpoint.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class CallsAndButtonsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read reaches the current application's TelephonyManager shadow;
     * setCallState on it drives the call-state changes under test.
     */
    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

    /**
     * Writes the flag into the preferences Utils hands out for quick lock, then drains earlier
     * starts so they cannot satisfy the next nextStarted().
     */
    private fun quickLocked() {
        Utils.getQuickLockSharedPreferences(app).edit().putBoolean("is-quick-locked", true).apply()
        drainStarted()
    }

    @Test
    fun callEndingWhileQuickLockedBringsTheLauncherBack() = phone().use { phone ->
        phone.boot()
        quickLocked()
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(FullscreenLauncherActivity::class.java.name, nextStarted()!!.component!!.className)
        // The off-hook start was consumed above, so this is a fresh launcher start on returning to
        // idle.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(FullscreenLauncherActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /** Presses a desk-phone button; the phone starts the service the app asks for. Says what it shows. */
    private fun pressHookButton(): Intent? {
        // The key code is sent as it stands; only the app's reaction to it is checked.
        val key = KeyEvent(KeyEvent.ACTION_DOWN, 1001)
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
        Phone.settle()
        // generateSequence ends at the first null, so first throws if the queue runs out before a
        // FakeMediaService start.
        val serviceIntent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == FakeMediaService::class.java.name }
        // Robolectric does not run started services, so the service is built from the recorded
        // intent and given one start command (flags 0, start id 1).
        val service = Robolectric.buildService(FakeMediaService::class.java, serviceIntent).create().startCommand(0, 1).get()
        return shadowOf(service).nextStartedActivity
    }

    @Test
    fun deskPhoneButtonShowsTheQuickLockScreenUnlessInACall() = phone().use { phone ->
        phone.boot()
        quickLocked()
        assertEquals(QuickLockScreenActivity::class.java.name, pressHookButton()!!.component!!.className)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // Drops the launcher start caused by going off hook, so in a call the button must start
        // nothing.
        drainStarted()
        assertNull(pressHookButton())
    }

    @Test
    fun packageReplacedClearsTheQuickLockFlag() = phone().use { phone ->
        val prefs = phone.boot().getPreferences(Context.MODE_PRIVATE)
        prefs.edit().putBoolean("is-quick-locked", true).apply()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        Phone.settle()
        // contains rather than getBoolean: the key must be removed, not just false.
        assertFalse(prefs.contains("is-quick-locked"))
    }

    @Test
    fun resetPreferredLauncherOpensHomeAndRestoresTheFakeLauncher() {
        FullscreenLauncherActivity.resetPreferredLauncherAndOpenChooser(app)
        val home = nextStarted()!!
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // DEFAULT means the fake launcher's enabled setting was put back, neither forced on nor
        // off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, FakeLauncherActivity::class.java)))
    }
}
