/*
 * Handles the watchdog's restart broadcast by bringing FullscreenLauncherActivity back up.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

class RestartReceiver: BroadcastReceiver() {

    companion object {
        private val TAG = RestartReceiver::class.java.simpleName
        private val Filter = IntentFilter().apply {
            addAction("com.jaltatia.endpoint.action.RESTART")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "com.jaltatia.endpoint.action.RESTART intent from watchdog received")
        // A receiver's context is not an activity, and starting an activity from a non-activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(
            Intent(context, FullscreenLauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
