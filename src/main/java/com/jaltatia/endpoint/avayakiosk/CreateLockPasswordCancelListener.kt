/*
 * Makes cancelling the dialog, for example by back press or an outside touch, act the same as
 * tapping its negative button by clicking that button in code.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class CreateLockPasswordCancelListener(private val alertDialog: AlertDialog) :
    DialogInterface.OnCancelListener {

    override fun onCancel(p0: DialogInterface?) {
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    }
}
