package com.jaltatia.endpoint.avayakiosk

import android.content.Intent
import com.jaltatia.endpoint.stubs.Phone
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

/** The desk phone the tests start from: the kiosk pins Mail, Browser, the login app and quick lock. */
fun phone(vararg overrides: Pair<String, String?>): Phone {
    val settings = Properties()
    // Tests override login.state with "0" for the unregistered case.
    settings.putAll(mapOf(
        "config.PinApp" to "com.jaltatia.endpoint.avayakiosk,com.jaltatia.endpoint.login,com.example.mail," +
            "com.example.browser,com.jaltatia.endpoint.avayakiosk.quicklock",
        "config.EnablePhoneLock" to "1",
        "app.com.example.mail" to "Mail",
        "app.com.example.browser" to "Browser",
        "login.lock" to "Lock",
        "login.logout" to "Logout",
        "login.state" to "4"))
    for ((key, value) in overrides) {
        // A null override removes the key, which is how a test leaves out an app, a setting or
        // LogoutActivity.
        if (value == null) settings.remove(key) else settings[key] = value
    }
    return Phone(settings)
}

/** A CP configuration file with these SET lines. */
fun cpConfig(vararg lines: String): String =
    File.createTempFile("cp-config", ".txt").apply { deleteOnExit(); writeText(lines.joinToString("\n")) }.path

/** The next activity the kiosk started, as the phone recorded it. */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Forgets the activities started so far. */
fun drainStarted() {
    // nextStarted pops each recorded start, so this empties the queue.
    while (nextStarted() != null) continue
}

/** Waits up to 5 s for an activity started from a background thread. */
fun awaitStarted(): Intent? {
    // 50 rounds of settle plus a 100 ms sleep give the 5 s limit.
    repeat(50) {
        Phone.settle(0)
        nextStarted()?.let { return it }
        Thread.sleep(100)
    }
    return null
}
