package com.jaltatia.endpoint.avayakiosk

import com.jaltatia.endpoint.stubs.Phone
import java.io.File
import java.util.Properties

/** The desk phone the tests start from: the kiosk pins Mail, Browser, the login app and quick lock. */
fun phone(vararg overrides: Pair<String, String?>): Phone {
    val settings = Properties()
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
        if (value == null) settings.remove(key) else settings[key] = value
    }
    return Phone(settings)
}

/** A CP configuration file with these SET lines. */
fun cpConfig(vararg lines: String): String =
    File.createTempFile("cp-config", ".txt").apply { deleteOnExit(); writeText(lines.joinToString("\n")) }.path
