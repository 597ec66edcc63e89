/*
 * Re-pins the launcher activity, but only while it is in the foreground and the keyguard is
 * unlocked. It brings the task to the front first. Lock-task mode starts only when
 * registrationState is REGISTERED_ACTIVE, and the lock toggle is then shown checked and enabled.
 * Any other state only logs a warning. An IllegalStateException thrown while locking is logged and
 * does not reach the caller.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.ActivityManager
import android.util.Log
import android.widget.ToggleButton

internal class LockIfRegisteredRunnable (private val listener: FullscreenLauncherActivity.LockCheckedChangeListener) : Runnable {
    override fun run() {

        Log.d("FullScreenActivity", "onCheckedChanged isForground=" + listener.activity.isForeground
                + " mKeyGuard.isDeviceLocked()=" + listener.activity.mKeyGuard.isDeviceLocked
        )
        if (listener.activity.isForeground && !listener.activity.mKeyGuard.isDeviceLocked) {
            listener.activity.mActivityManager.moveTaskToFront(listener.activity.taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
            try {
                if (FullscreenLauncherActivity.registrationState == LoginState.REGISTERED_ACTIVE) {
                        listener.activity.safeStartLockTask()
                        val button = listener.activity.findViewById<ToggleButton>(R.id.lock)
                        button.isChecked = true
                        button.isEnabled = true
                } else {
                    Log.w("FullScreenActivity", "onCheckedChanged not registered to aura - NOT LOCKING")
                }
            } catch (e: IllegalStateException) {
                Log.e("FullScreenActivity", "IllegalStateException: failed to lock task")
            }
        }
    }
}
