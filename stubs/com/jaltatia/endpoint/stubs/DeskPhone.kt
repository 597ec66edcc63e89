// The device example: does the desk phone's part and no more. It loads a settings file (the system
// property device.settings names it, stubs/device.properties by default), puts the phone's other
// programs in place, launches the kiosk with the HOME intent as the phone does at boot, and prints
// what the home screen shows. With -Dunpin=PASSWORD it then touches the lock toggle and types
// PASSWORD into the admin password dialog, as a user would, and prints the lock state again.
package com.jaltatia.endpoint.stubs

import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.jaltatia.endpoint.avayakiosk.FullscreenLauncherActivity
import com.jaltatia.endpoint.avayakiosk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeskPhone {
    @Test
    fun boot() {
        val file = System.getProperty("device.settings", "stubs/device.properties")
        Phone(Phone.settings(file)).use {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val activity = Robolectric.buildActivity(FullscreenLauncherActivity::class.java, home).setup().windowFocusChanged(true).get()
            settle()
            println("== home screen ($file)")
            val grid = activity.findViewById<GridView>(R.id.gridview)
            for (i in 0 until grid.adapter.count) {
                val tile = grid.adapter.getView(i, null, grid)
                println("tile: " + tile.findViewById<TextView>(R.id.label).text)
            }
            printLock(activity)
            System.getProperty("unpin")?.let { password ->
                val lock = activity.findViewById<ToggleButton>(R.id.lock)
                val now = SystemClock.uptimeMillis()
                lock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
                lock.performClick()
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                dialog.findViewById<EditText>(R.id.password)!!.setText(password)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                settle()
                println("== after typing the admin password \"$password\"")
                printLock(activity)
                val started = shadowOf(activity).peekNextStartedActivity()
                println("started: " + (started?.component?.flattenToShortString() ?: "nothing"))
            }
        }
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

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
