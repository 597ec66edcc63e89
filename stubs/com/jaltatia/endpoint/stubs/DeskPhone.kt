// The device example: does the desk phone's part and no more. It loads a settings file (the system
// property device.settings names it, stubs/device.properties by default), puts the phone's other
// programs in place, launches the kiosk with the HOME intent as the phone does at boot, and prints
// what the home screen shows. With -Dunpin=PASSWORD it then touches the lock toggle and types
// PASSWORD into the admin password dialog, as a user would, and prints the lock state again.
package com.jaltatia.endpoint.stubs

import android.app.ActivityManager
import android.widget.EditText
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.jaltatia.endpoint.avayakiosk.FullscreenLauncherActivity
import com.jaltatia.endpoint.avayakiosk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeskPhone {
    @Test
    fun boot() {
        val file = System.getProperty("device.settings", "stubs/device.properties")
        Phone(Phone.settings(file)).use { phone ->
            val activity = phone.boot()
            println("== home screen ($file)")
            Phone.tiles(activity).forEach { println("tile: " + Phone.label(it)) }
            printLock(activity)
            System.getProperty("unpin")?.let { password ->
                Phone.touchLock(activity)
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                dialog.findViewById<EditText>(R.id.password)!!.setText(password)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                Phone.settle()
                println("== after typing the admin password \"$password\"")
                printLock(activity)
                val started = shadowOf(activity).peekNextStartedActivity()
                println("started: " + (started?.component?.flattenToShortString() ?: "nothing"))
            }
        }
    }

    private fun printLock(activity: FullscreenLauncherActivity) {
        val lock = activity.findViewById<ToggleButton>(R.id.lock)
        val mode = activity.getSystemService(ActivityManager::class.java).lockTaskModeState
        println("lock toggle: " + (if (lock.isChecked) "checked" else "unchecked") +
            ", " + (if (lock.isEnabled) "enabled" else "disabled"))
        println("lock task mode: " + when (mode) {
            ActivityManager.LOCK_TASK_MODE_NONE -> "none (not pinned)"
            ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked (pinned)"
            else -> "pinned"
        })
    }
}
