package com.jaltatia.endpoint.avayakiosk

import android.view.View

class CreateLockPasswordOkListener(private val owner: CreateLockPasswordShowListener) : View.OnClickListener {
    override fun onClick(v: View) {
        // re-validate both passwords against their current text
        owner.validator1.afterTextChanged(owner.password1.text)
        owner.validator2.afterTextChanged(owner.password2.text)
        // allow to continue, only if no errors are reported
        if (owner.password1.error == null && owner.password2.error == null) {
            // The password is saved, and the dialog dismissed, only when both fields end up with
            // no error after the re-validation above; otherwise the dialog stays open showing the
            // errors.
            Utils.getQuickLockSharedPreferences(owner.activity)
                .edit().putString("quick-password", owner.password1.text.toString())
                .apply()
            owner.alertDialog.dismiss()
        }
    }
}
