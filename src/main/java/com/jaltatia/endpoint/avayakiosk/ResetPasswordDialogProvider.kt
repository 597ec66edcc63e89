/*
 * Builds a new reset-password confirmation dialog on each invoke. It sets only an OK button, whose
 * listener reaches the activity through this provider.
 */
package com.jaltatia.endpoint.avayakiosk

import androidx.appcompat.app.AlertDialog

class ResetPasswordDialogProvider(val activity: QuickLockScreenActivity) : () -> AlertDialog {

    override fun invoke(): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(R.string.reset_password_dialog_title)
            .setIcon(R.drawable.ic_reset_password_black_24dp)
            .setMessage(R.string.reset_password_dialog_message)
            .setPositiveButton(
                R.string.ok, ResetPasswordPositiveListener(this)
            )
            .create()
    }
}
