/*
 * Checks pinning (lock task mode) from the home screen toggle, the admin password dialog that
 * unpins, and how Utils reads the CP configuration over a Unix-domain socket. The CP configuration
 * comes either from phone's cp.config setting or from a CpConfigServer held open around a single
 * Utils call. cpSocketSending puts a hand-written server on the same socket path to control how an
 * answer is split. Lock state is read back from ActivityManager and from the toggle's checked
 * state.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.ActivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.jaltatia.endpoint.stubs.CpConfigServer
import com.jaltatia.endpoint.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PinningTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read fresh on each call, after the code under test may have changed it.
     */
    private fun lockTaskMode() = app.getSystemService(ActivityManager::class.java).lockTaskModeState
    private fun lock(activity: FullscreenLauncherActivity) = activity.findViewById<ToggleButton>(R.id.lock)

    @Test
    fun toggleStartsLockTaskWherePermittedAndLongPressShowsVersion() = phone().use { phone ->
        val activity = phone.boot()
        // Where lock task is permitted, booting pins at once.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode())
        lock(activity).performLongClick()
        assertEquals("Kiosk: 3.2.0.0.0003", ShadowToast.getTextOfLatestToast())
        // the toggle pins again however often the kiosk was left
        repeat(20) {
            // Unpins in the shadow, then turns the toggle off and on; each change of isChecked
            // reaches the toggle's listener.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
            lock(activity).isChecked = false
            lock(activity).isChecked = true
            Phone.settle()
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode())
        }
    }

    @Test
    fun toggleIsOffWhereLockTaskIsNotPermitted() = phone("locktask.permitted" to "false").use { phone ->
        val lock = lock(phone.boot())
        // Both must be false: the toggle is disabled and unchecked.
        assertFalse(lock.isEnabled || lock.isChecked)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode())
    }

    /**
     * Depth-first over the view tree: true if any TextView under view shows exactly text.
     */
    private fun shows(view: View, text: String): Boolean = (view is TextView && view.text.toString() == text) ||
        (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    /** Touches the toggle off, types [password] into the admin dialog and presses [button]. */
    private fun unpin(activity: FullscreenLauncherActivity, password: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        Phone.touchLock(activity)
        // The admin dialog is the newest dialog shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.password)!!.setText(password)
        // OK by default; BUTTON_NEGATIVE cancels instead.
        dialog.getButton(button).performClick()
        Phone.settle()
    }

    @Test
    fun rightAdminPasswordUnpinsAndOpensTheSystemLauncher() =
        phone("cp.config" to cpConfig("SET PROCPSWD 1234", "SET ADMIN_PASSWORD \"s3cret\"")).use { phone ->
            val activity = phone.boot()
            // ADMIN_PASSWORD is set, so it, not PROCPSWD, is the one that unlocks.
            unpin(activity, "s3cret")
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode())
            // After unpinning, the system launcher is opened.
            assertEquals("com.android.launcher3.Launcher", shadowOf(activity).nextStartedActivity.component!!.className)
        }

    @Test
    fun wrongEmptyOrCancelledPasswordKeepsThePin() =
        phone("cp.config" to cpConfig("SET ADMIN_PASSWORD \"s3cret\"")).use { phone ->
            val activity = phone.boot()
            // A wrong password keeps the pin and puts the incorrect-password text on screen.
            unpin(activity, "1234")
            assertTrue(lock(activity).isChecked)
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode())
            assertTrue(shows(activity.window.decorView, activity.getString(R.string.incorrect_password)))
            // Empty input is refused too.
            unpin(activity, "")
            assertTrue(lock(activity).isChecked)
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode())
            // Right password but Cancel leaves everything as it was.
            unpin(activity, "s3cret", AlertDialog.BUTTON_NEGATIVE)
            assertTrue(lock(activity).isChecked)
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode())
        }

    /** What Utils.checkAdminPassword says of [password] when the CP configuration holds [lines]. */
    private fun accepts(password: String, vararg lines: String) =
        CpConfigServer(File(cpConfig(*lines))).use {
            // Runs while the server listens; use then closes it and deletes the socket file.
            Utils.checkAdminPassword(app, password)
        }

    @Test
    fun adminPasswordRules() {
        assertTrue(accepts("s3cret", "SET ADMIN_PASSWORD \"s3cret\""))
        assertTrue(accepts("s3cret", "SET ADMIN_PASSWORD s3cret"))
        // Quotes around the configured value are stripped, but typed quotes stay, so the quoted
        // entry fails.
        assertFalse(accepts("\"s3cret\"", "SET ADMIN_PASSWORD \"s3cret\""))
        // the legacy PROCPSWD counts only while no ADMIN_PASSWORD is set; an empty one is not set
        assertTrue(accepts("1234", "SET PROCPSWD 1234"))
        assertFalse(accepts("1234", "SET PROCPSWD 1234", "SET ADMIN_PASSWORD s3cret"))
        // The quoted empty ADMIN_PASSWORD counts as not set, so the quoted PROCPSWD applies.
        assertTrue(accepts("1234", "SET ADMIN_PASSWORD \"\"", "SET PROCPSWD \"1234\""))
        // An empty typed password fails against PROCPSWD 1234.
        assertFalse(accepts("", "SET PROCPSWD 1234"))
    }

    /** Serves the CP socket by hand: answers one request with [pieces], 300 ms apart, while [client] runs. */
    private fun <T> cpSocketSending(vararg pieces: String, client: () -> T): T {
        // The same path CpConfigServer uses, so Utils reaches this socket.
        val path = CpConfigServer.socketPath()
        Files.createDirectories(path.parent)
        // The finally deletes the socket file even if the client throws; binding again fails while
        // the file exists.
        try {
            ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
                server.bind(UnixDomainSocketAddress.of(path))
                // Reads the request in one read of up to 4096 bytes, not up to a NUL, then writes
                // each piece 300 ms after the last.
                val answer = Thread {
                    server.accept().use { channel ->
                        channel.read(ByteBuffer.allocate(4096))
                        pieces.forEachIndexed { i, piece ->
                            if (i > 0) Thread.sleep(300)
                            channel.write(ByteBuffer.wrap(piece.toByteArray()))
                        }
                    }
                }.apply { start() }
                // join waits for the answer thread before the channel and file go.
                return client().also { answer.join() }
            }
        } finally {
            path.toFile().delete()
        }
    }

    @Test
    fun noServerOrNoContentLengthAcceptsNoPasswordAndConfigInPiecesIsReadWhole() {
        // Nothing listens on the socket path, so the check fails.
        assertFalse(Utils.checkAdminPassword(app, "s3cret"))
        // An answer without a Content-Length header accepts no password.
        assertFalse(cpSocketSending("SET ADMIN_PASSWORD s3cret\n") { Utils.checkAdminPassword(app, "s3cret") })
        val config = "SET DEFAULT_PIN_APP com.example.mail"
        // The config has 36 characters: the first piece is Content-Length:36 plus "SET
        // DEFAULT_PIN_APP com.e", the rest follows 300 ms later, so the full package name proves
        // all 36 were read.
        assertEquals("com.example.mail", cpSocketSending("Content-Length:${config.length}\n${config.take(25)}",
            config.drop(25)) { Utils.getDefaultPinAppPackage() })
    }

    @Test
    fun defaultPinAppIsReadFromTheCpConfiguration() {
        fun defaultPinApp(vararg lines: String) =
            CpConfigServer(File(cpConfig(*lines))).use {
                Utils.getDefaultPinAppPackage()
            }
        // Quotes are stripped and other SET lines are ignored.
        assertEquals("com.example.mail", defaultPinApp("SET PROCPSWD 1", "SET DEFAULT_PIN_APP \"com.example.mail\""))
        assertEquals("com.example.mail", defaultPinApp("SET DEFAULT_PIN_APP com.example.mail"))
        // A quoted empty value gives an empty string.
        assertEquals("", defaultPinApp("SET DEFAULT_PIN_APP \"\"", "SET ADMIN_PASSWORD x"))
    }

    @Test
    fun initialScreenFollowsDefaultPinAppThenInitialScreen() {
        // Installs a phone app named by ActiveCsdkBasedPhoneApp and boots, drops boot's starts,
        // calls handleInitialScreen and returns the class it started.
        fun initialScreen(vararg settings: Pair<String, String?>) = phone("app.com.example.phone" to "Phone",
            "config.ActiveCsdkBasedPhoneApp" to "com.example.phone", *settings).use { phone ->
            val activity = phone.boot()
            drainStarted()
            Utils.handleInitialScreen(activity)
            nextStarted()!!.component!!.className
        }
        val launcher = FullscreenLauncherActivity::class.java.name
        val phoneApp = "com.example.phone.MainActivity"
        // A DEFAULT_PIN_APP in the CP config wins over InitialScreen PHONE.
        assertEquals("com.example.mail.MainActivity", initialScreen("config.InitialScreen" to "PHONE",
            "cp.config" to cpConfig("SET DEFAULT_PIN_APP com.example.mail")))
        assertEquals(phoneApp, initialScreen("config.InitialScreen" to "PHONE"))
        // PHONE with login state 0 falls back to the launcher.
        assertEquals(launcher, initialScreen("config.InitialScreen" to "PHONE", "login.state" to "0"))
        assertEquals(launcher, initialScreen("config.InitialScreen" to "HOMESCREEN"))
        // ADMIN defers to AdminInitialScreen.
        assertEquals(phoneApp, initialScreen("config.InitialScreen" to "ADMIN", "config.AdminInitialScreen" to "PHONE"))
        assertEquals(launcher, initialScreen("config.InitialScreen" to "ADMIN", "config.AdminInitialScreen" to "HOMESCREEN"))
    }
}
