/*
 * Sets up the create-password dialog's positive button once the dialog is visible: it widens the
 * button's touch area and swaps in its own click handler, so the dialog's stock dismiss-on-click
 * is bypassed.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.DialogInterface
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class CreateLockPasswordShowListener(
    val activity: QuickLockScreenActivity,
    val alertDialog: AlertDialog,
    val validator1: TextWatcher,
    val password1: EditText,
    val validator2: TextWatcher,
    val password2: EditText
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        with(alertDialog) {
            getButton(AlertDialog.BUTTON_POSITIVE).let {
                Utils.changeTouchableAreaOfView(it, 12)
                // This runs in onShow because AlertDialog buttons exist only after showing. The OK
                // listener gets this object to reach both fields and validators.
                it.setOnClickListener(CreateLockPasswordOkListener(this@CreateLockPasswordShowListener))
            }
        }
    }
}
