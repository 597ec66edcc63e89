/*
 * Keeps shared string keys, names and fixed values in one object, so every caller refers to the
 * same literal.
 */
package com.jaltatia.endpoint.avayakiosk

object Constants {

    const val NOTIFICATION_CHANNEL_LOCK_OVERLAY_SERVICES: String = "lock-overlay-services"
    const val RESTART: String = "RESTART"

    const val INITIAL_SCREEN: String = "InitialScreen"
    const val ADMIN_INITIAL_SCREEN: String = "AdminInitialScreen"
    const val DEFAULT_EMERGENCY_NUMBER: String = "911"
    const val ENABLE_PHONE_LOCK: String = "EnablePhoneLock"

    const val ACTIVE_CSDK_BASED_PHONE_APP: String = "ActiveCsdkBasedPhoneApp"
    const val PHONE: String = "PHONE"

    const val EXTRA_LOGGED_IN: String = "EXTRA_LOGGED_IN"
    const val PHNEMERGNUM: String = "EmergencyNumber"

    const val IS_LOCK_PRESSED: String = "is-lock-pressed"
    const val ADMIN: String = "ADMIN"
    const val HOMESCREEN: String = "HOMESCREEN"
    /**
     * This is the only Int member; all the others are String values.
     */
    const val LOGIN_STATE_REGISTERED_ACTIVE: Int = 4

    /**
     * The stored value is "visibility", not the constant's name, so lookups must go through this
     * constant.
     */
    const val SHOW_LOCK_OVERLAY: String = "visibility"
    const val QUICK_PASSWORD: String = "quick-password"
    const val IS_QUICK_LOCKED: String = "is-quick-locked"
    /**
     * The package-name prefix follows the Android convention for action strings, which keeps this
     * action distinct from other apps' actions.
     */
    const val ACTION_QUICKLOCK_FINISH: String = "com.jaltatia.endpoint.avayakiosk.action.QUICK_LOCK_FINISH"
}
