/*
 * Moves keyboard focus to the password input, finding the activity through the owning
 * ShowPart2Runnable.
 */
package com.jaltatia.endpoint.avayakiosk

import com.google.android.material.textfield.TextInputEditText

class FocusPasswordRunnable(private val owner: ShowPart2Runnable) : Runnable {
    override fun run() {
        owner.activity.findViewById<TextInputEditText>(R.id.password_input).requestFocus()
    }
}
