/*
 * Property reference that reads SERVICE_STATE_CHANGE; get casts its argument, so any other
 * receiver type throws ClassCastException.
 */
package com.jaltatia.endpoint.avayakiosk

import kotlin.jvm.internal.PropertyReference1Impl

internal object ServiceStateChangeReference : PropertyReference1Impl(
    FullscreenLauncherActivity.ActivationBroadcastReceiver::class.java, "SERVICE_STATE_CHANGE",
    "getSERVICE_STATE_CHANGE()Ljava/lang/String;", 0) {

override fun get(receiver: Any?): Any? = (receiver as FullscreenLauncherActivity.ActivationBroadcastReceiver).SERVICE_STATE_CHANGE
}
