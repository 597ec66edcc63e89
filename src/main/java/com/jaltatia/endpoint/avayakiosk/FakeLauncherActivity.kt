/*
 * Declares an Activity subclass that overrides nothing, so it keeps Activity's default behaviour
 * and sets no content view.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.Activity

class FakeLauncherActivity : Activity() {
}
