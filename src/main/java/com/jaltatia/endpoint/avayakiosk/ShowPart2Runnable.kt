/*
 * Reveals the action bar, control row and password field of a QuickLockScreenActivity, opens the
 * keyboard, then schedules a FocusPasswordRunnable on the password input.
 */
package com.jaltatia.endpoint.avayakiosk

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ShowPart2Runnable(val activity: QuickLockScreenActivity) : Runnable {
    override fun run() {
        activity.supportActionBar?.show()
        val actionBarControlsView = activity.findViewById<LinearLayout>(R.id.fullscreen_content_controls)
        actionBarControlsView.visibility = View.VISIBLE
        activity.findViewById<TextInputLayout>(R.id.password_layout).visibility = View.VISIBLE
        // show on screen keyboard
        activity.openKeyboard()

        // postDelayed runs the follow-up on the UI thread about 600 ms later, handing it this
        // runnable.
        activity.findViewById<TextInputEditText>(R.id.password_input)
            .postDelayed(FocusPasswordRunnable(this), 600L)
    }
}
