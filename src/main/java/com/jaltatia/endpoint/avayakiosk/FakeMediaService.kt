/*
 * Runs a foreground service that owns a MediaSessionCompat claiming media buttons, and shows the
 * quick-lock screen when one is pressed. onCreate builds and activates the session, onStartCommand
 * uses it, and onDestroy releases it. Each start command passes its intent to
 * MediaButtonReceiver.handleIntent, then decodes the KeyEvent's key code. It then reads the
 * quick-lock flag from shared preferences and the telephony call state. QuickLockScreenActivity is
 * launched only when the device is quick-locked and no call is ringing or off-hook.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

class FakeMediaService : Service() {
    enum class HandsetType {
        CORDLESS_HANDSET,
        WIRED_HANDSET,
        WIRED_HEADSET,
        WIRED_USB_HEADSET
    }
    /**
     * Same key-code mapping as the receiver's enum; fromInt returns null for codes not listed, for
     * example 1000.
     */
    enum class HardButtonType (val value: Int) {
        AUDIO_MUTE(1006),
        VIDEO_MUTE(1005),
        SPEAKER(1004),
        HEADSET(1003);
        companion object {
            fun fromInt(keycode: Int) = values().firstOrNull { it.value == keycode }
        }
    }

    /**
     * Null until onCreate runs; onDestroy releases it.
     */
    private var mMediaSessionCompat: MediaSessionCompat? = null
    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        mMediaSessionCompat = MediaSessionCompat(this,
                TAG,
                ComponentName(applicationContext, MediaButtonReceiver::class.java),
                null)
        // Returning true marks every media-button event as consumed, so the callback's default
        // conversion into play, pause and similar calls never runs.
        mMediaSessionCompat!!.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                Log.d(TAG, "intent:$mediaButtonEvent")
                return true
            }
        })
        mMediaSessionCompat!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mediaButtonIntent.setClass(this, MediaButtonReceiver::class.java)
        val pi = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0)
        mMediaSessionCompat!!.setMediaButtonReceiver(pi)
        // A session only gets media-button events while it is active.
        mMediaSessionCompat!!.isActive = true
    }

    override fun onDestroy() {
        mMediaSessionCompat?.release()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand $intent")
        // Foreground promotion happens before any early return, so every start on Android O and
        // later posts notification 1234 on the "MediaButton" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "MediaButton"
            val channel = NotificationChannel(CHANNEL_ID,
                    "Kiosk Service",
                    NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            val bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.setBigContentTitle("Kiosk Service.")
            bigTextStyle.bigText("catch media button")
            notificationBuilder.setStyle(bigTextStyle).setSmallIcon(R.drawable.ic_quick_lock)
            startForeground(1234, notificationBuilder.build())
        }
        // Routes the intent's KeyEvent to the session callback above.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent)
        // An intent without extras or without a KeyEvent returns here, so only real key presses
        // reach the quick-lock check.
        val extras = intent?.extras
        if (extras == null) {
            Log.w(TAG, "Intent had null extras")
            return super.onStartCommand(intent, flags, startId)
        }
        extras.getParcelable<KeyEvent>(Intent.EXTRA_KEY_EVENT).let {
            if (it == null) {
                Log.w(TAG, "Intent missing KeyEvent")
                return super.onStartCommand(intent, flags, startId)
            }
            val keyCode = it.keyCode
            val hardButton = HardButtonType.fromInt(keyCode)
            val handsetType = getHandsetTypeFromKeyCode(keyCode)

            Log.d(TAG, "hardButton=$hardButton handsetType=$handsetType")
        }
        // A missing "is-quick-locked" entry counts as not locked.
        val sharedPrefs = Utils.getQuickLockSharedPreferences(this)
        val isQuickLocked = sharedPrefs.getBoolean("is-quick-locked", false)

        val telephonyManager = getSystemService(TelephonyManager::class.java)
        val callState = telephonyManager.callState
        Log.d(TAG, "callState=${when (callState) {
            TelephonyManager.CALL_STATE_IDLE -> "IDLE"
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            else -> "OFFHOOK"
        }} isQuickLocked=$isQuickLocked")
        // NEW_TASK is required because the activity is started from a service context. For
        // example, quick-locked and IDLE launches the lock screen, while quick-locked and RINGING
        // does not.
        if (isQuickLocked && callState != TelephonyManager.CALL_STATE_OFFHOOK && callState != TelephonyManager.CALL_STATE_RINGING) {
            startActivity(Intent(this, QuickLockScreenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        const val TAG = "FakeMediaService"
        private const val KEYCODE_CORDLESS_HANDSET_HOOK = 1000
        private const val KEYCODE_WIRED_HANDSET_HOOK = 1001
        private const val KEYCODE_WIRED_HEADSET_HOOK = 1002
        private const val KEYCODE_USB_HEADSET_HOOK = 1007
        private const val KEYCODE_REJECT = 287

        /**
         * Returns null for every code other than the four hook codes.
         */
        private fun getHandsetTypeFromKeyCode(keyCode: Int) = when (keyCode) {
            KEYCODE_CORDLESS_HANDSET_HOOK -> HandsetType.CORDLESS_HANDSET
            KEYCODE_WIRED_HANDSET_HOOK -> HandsetType.WIRED_HANDSET
            KEYCODE_WIRED_HEADSET_HOOK -> HandsetType.WIRED_HEADSET
            KEYCODE_USB_HEADSET_HOOK -> HandsetType.WIRED_USB_HEADSET
            else -> null
        }

    }
}
