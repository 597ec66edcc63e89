/*
 * Starts activityIntent once the device is usable, off the main thread. It does nothing when
 * lock-task mode is already active. Otherwise it polls the keyguard every 200 ms until it unlocks.
 * An interrupt is only logged and the loop continues, so the thread ends only after unlocking.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Log

internal class StartWhenUnlockedThread(private val receiver: FullscreenLauncherActivity.ActivationBroadcastReceiver,
                                private val context: Context,
                                private val activityIntent: Intent) : Thread() {
    override fun run() {

        if (receiver.activity.mActivityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            Log.w("FullScreenActivity", "ActivationBroadcastReceiver: already locked - which means kiosk is visible")
        } else {
            while (receiver.activity.mKeyGuard.isDeviceLocked) {
                try {
                    sleep(200L)
                    Log.d("FullScreenActivity", "ActivationBroadcastReceiver: waiting for keyguard to be unlocked after successful login")
                } catch (ignored: InterruptedException) {
                    Log.w("FullScreenActivity", "ActivationBroadcastReceiver: thread Interrupted")
                }
            }
            context.startActivity(activityIntent)
        }
    }
}
