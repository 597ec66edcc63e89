/*
 * On confirmation, clears the stored quick password and the locked flag. It then closes the lock
 * screen and relaunches FullscreenLauncherActivity, passing a lock intent along as an extra.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.DialogInterface
import android.content.Intent
import com.google.android.material.textfield.TextInputEditText

class ResetPasswordPositiveListener(private val owner: ResetPasswordDialogProvider) :
    DialogInterface.OnClickListener {

    override fun onClick(d: DialogInterface, i: Int) {
        // These are two separate edits, each applied asynchronously, so the password removal and
        // the flag change are not committed as one.
        Utils.getQuickLockSharedPreferences(owner.activity).edit()
            .remove("quick-password").apply()
        Utils.getQuickLockSharedPreferences(owner.activity).edit()
            .putBoolean("is-quick-locked", false).apply()
        // This main-action intent targets the lock component but is not started here; it only
        // travels inside the launcher intent.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            component = AppIconsAdapter.LOCK_COMPONENT
        }
        val fsLaunchIntent = Intent(owner.activity, FullscreenLauncherActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            putExtra("com.jaltatia.endpoint.avayakiosk.action.LOCK_INTENT", intent)
        }

        d.dismiss()
        // The typed password is cleared before the activity finishes.
        val pwdEditText = owner.activity.findViewById<TextInputEditText>(R.id.password_input)
        pwdEditText.editableText.clear()
        owner.activity.finish()
        owner.activity.startActivity(fsLaunchIntent)
    }
}
