/*
 * Handles the OK button of the unpin-password dialog. The typed text is checked with
 * Utils.checkAdminPassword. A correct password while lock-task mode is active stops lock-task mode
 * and starts the launcher3 Launcher component; a failed stop is only logged. A correct password
 * when not locked does nothing. A wrong password re-checks the lock toggle and shows an
 * incorrect-password snackbar.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.ActivityManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.GridView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar

internal class UnpinPasswordOkListener(private val listener: FullscreenLauncherActivity.LockCheckedChangeListener, private val alertDialog: AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val text = alertDialog.findViewById<EditText>(R.id.password)
        // findViewById returns null when the dialog has no password view, and the !! then throws
        // NullPointerException.
        if (Utils.checkAdminPassword(listener.activity, text!!.text.toString())) {
            if (listener.activity.mActivityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                
                try {
                    listener.activity.stopLockTask()
                } catch (e: IllegalStateException) {
                    Log.e("FullScreenActivity", "stopLockTask failed", e)
                }
                    listener.activity.startActivity(Intent().setPackage("com.google.android.googlequicksearchbox").setComponent(ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")))
            }
        } else {
            val button = listener.activity.findViewById<ToggleButton>(R.id.lock)
            button.isChecked = true
            Snackbar.make(listener.activity.findViewById<GridView>(R.id.gridview), R.string.incorrect_password, Snackbar.LENGTH_SHORT).show()
        }
    }
}
