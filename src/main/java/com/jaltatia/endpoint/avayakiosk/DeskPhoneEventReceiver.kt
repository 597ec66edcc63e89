/*
 * Receives media-button broadcasts and works out which desk-phone key was pressed. The base
 * MediaButtonReceiver handles each intent first. Then the KeyEvent's key code is looked up as a
 * hard button and as a handset hook, and the result is only logged. registerIntentFilters attaches
 * an instance at runtime for ACTION_MEDIA_BUTTON.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.KeyEvent
import androidx.media.session.MediaButtonReceiver

class DeskPhoneEventReceiver : MediaButtonReceiver() {

    enum class HandsetType {
        CORDLESS_HANDSET,
        WIRED_HANDSET,
        WIRED_HEADSET,
        WIRED_USB_HEADSET
    }
    /**
     * Each constant carries its key code, and fromInt scans the values in order, returning null
     * for unmatched codes, so 1004 gives SPEAKER while 1001 gives null.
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
     * The hard-button codes (1003 to 1006) and hook codes (1000, 1001, 1002, 1007) do not overlap,
     * so at least one of the two lookups is null; for 1001 hardButton is null and handsetType is
     * WIRED_HANDSET.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "received media button intent:$intent")
        val extras = intent.extras
        if (extras == null) {
            Log.w(TAG, "Intent had null extras")
            return
        }
        extras.getParcelable<KeyEvent>(Intent.EXTRA_KEY_EVENT).let {
            if (it == null) {
                Log.w(TAG, "Intent missing KeyEvent")
                return
            }
            val keyCode = it.keyCode
            val hardButton = HardButtonType.fromInt(keyCode)
            val handsetType = getHandsetTypeFromKeyCode(keyCode)

            Log.d(TAG, "hardButton=$hardButton handsetType=$handsetType")
        }
    }

    companion object {
        private val TAG: String = DeskPhoneEventReceiver::class.java.simpleName
        private const val KEYCODE_CORDLESS_HANDSET_HOOK = 1000
        private const val KEYCODE_WIRED_HANDSET_HOOK = 1001
        private const val KEYCODE_WIRED_HEADSET_HOOK = 1002
        private const val KEYCODE_USB_HEADSET_HOOK = 1007
        private const val KEYCODE_REJECT = 287
        /**
         * Each call creates and registers a new receiver instance on the given context.
         */
        fun registerIntentFilters(context: Context) {
            val intentFilter =  IntentFilter()
            intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON)
            context.registerReceiver(DeskPhoneEventReceiver(), intentFilter)
        }

        /**
         * Returns null for any code that is not one of the four hook constants, including every
         * hard-button code.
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
