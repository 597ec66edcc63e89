/*
 * Property reference that reads FROM_ACTION; get casts its argument, so a
 * non-ActivationBroadcastReceiver throws ClassCastException.
 */
package com.jaltatia.endpoint.avayakiosk

import kotlin.jvm.internal.PropertyReference1Impl

internal object FromActionReference : PropertyReference1Impl(
    FullscreenLauncherActivity.ActivationBroadcastReceiver::class.java, "FROM_ACTION",
    "getFROM_ACTION()Ljava/lang/String;", 0) {

override fun get(receiver: Any?): Any? = (receiver as FullscreenLauncherActivity.ActivationBroadcastReceiver).FROM_ACTION
}
