/*
 * Checks the quick lock screen: creating a password, cancelling, unlocking with the saved
 * password, resetting it, the tap, back and key controls, and closing on USER_PRESENT.
 * showQuickLock stores quick-password in the quick-lock preferences before building the activity,
 * so null brings up the create-password dialog and a value brings the unlock screen. Tests that
 * need the launcher or other packages wrap this in phone(); the rest use the activity alone.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.jaltatia.endpoint.stubs.Phone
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QuickLockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val quickLock get() = Utils.getQuickLockSharedPreferences(app)

    private fun showQuickLock(password: String?): QuickLockScreenActivity {
        // A null value removes the key, leaving no password saved.
        quickLock.edit().putString("quick-password", password).apply()
        // setup takes the activity through create, start and resume to visible.
        val activity = Robolectric.buildActivity(QuickLockScreenActivity::class.java).setup().get()
        Phone.settle()
        return activity
    }

    /**
     * EditTexts in tree order; the create dialog's first two are the password and its repeat.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun createPasswordDialogChecksLengthAndMatchThenSaves() {
        showQuickLock(null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (password1, password2) = editTexts(dialog.window!!.decorView)
        fun enter(first: String, second: String) {
            password1.setText(first)
            password2.setText(second)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Three characters are too short; the length error lands on the first field.
        enter("abc", "abc")
        assertEquals(app.getString(R.string.create_password_dialog_length_error), password1.error)
        // Four characters that differ give the mismatch error, compared through toString since
        // error is a CharSequence.
        enter("abcd", "abce")
        assertEquals(app.getString(R.string.create_password_dialog_mismatch_error), password1.error.toString())
        // Neither failure saves a password or closes the dialog.
        assertNull(quickLock.getString("quick-password", null))
        assertTrue(dialog.isShowing)
        enter("abcd", "abcd")
        assertEquals("abcd", quickLock.getString("quick-password", null))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancellingTheCreatePasswordDialogLeaves() {
        val activity = showQuickLock(null)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Phone.settle()
        assertTrue(activity.isFinishing)
        // The default here is true, so false must be stored, not just the key left absent.
        assertFalse(quickLock.getBoolean("is-quick-locked", true))
    }

    @Test
    fun typingTheSavedPasswordUnlocksToTheInitialScreen() = phone().use {
        val activity = showQuickLock("1234")
        // Showing the screen with a saved password marks the phone quick-locked.
        assertTrue(quickLock.getBoolean("is-quick-locked", false))
        // Typing the right password unlocks without any button press.
        activity.findViewById<TextInputEditText>(R.id.password_input).setText("1234")
        // The launcher start comes from a background thread, hence awaitStarted.
        val started = awaitStarted()
        assertEquals(FullscreenLauncherActivity::class.java.name, started!!.component!!.className)
        assertFalse(quickLock.getBoolean("is-quick-locked", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetPasswordClearsItAndTheLauncherOpensTheLockScreen() = phone().use { phone ->
        phone.boot()
        val activity = showQuickLock("1234")
        drainStarted()
        activity.findViewById<View>(R.id.reset_password).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.settle()
        assertNull(quickLock.getString("quick-password", null))
        assertTrue(activity.isFinishing)
        // Delivering the launcher start to the running launcher must make it open the login app's
        // LockActivity.
        phone.deliver(nextStarted()!!)
        assertEquals("com.jaltatia.endpoint.login.LockActivity", nextStarted()!!.component!!.className)
    }

    @Test
    fun tapBackAndKeysDriveTheControls() {
        val activity = showQuickLock("1234")
        val controls = activity.findViewById<View>(R.id.fullscreen_content_controls)
        val passwordLayout = activity.findViewById<View>(R.id.password_layout)
        assertEquals(View.GONE, controls.visibility)
        // A tap on the root shows the controls.
        activity.findViewById<View>(R.id.root).performClick()
        Phone.settle()
        assertEquals(View.VISIBLE, controls.visibility)
        // Back hides both the controls and the password field.
        activity.onBackPressed()
        Phone.settle()
        assertEquals(View.GONE, controls.visibility)
        assertEquals(View.GONE, passwordLayout.visibility)

        // A digit key opens the password field and types that digit into it.
        activity.onKeyDown(KeyEvent.KEYCODE_7, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7))
        assertEquals(View.VISIBLE, passwordLayout.visibility)
        assertEquals("7", activity.findViewById<TextInputEditText>(R.id.password_input).text.toString())
    }

    @Test
    fun userPresentClosesTheQuickLockScreen() = phone().use { phone ->
        phone.boot()
        val activity = showQuickLock("1234")
        // User presence must finish the quick lock screen.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        Phone.settle()
        assertTrue(activity.isFinishing)
    }
}
