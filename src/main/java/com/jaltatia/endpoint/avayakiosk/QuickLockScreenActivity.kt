/*
 * Shows a password lock screen over the keyguard and unlocks when the typed text equals the
 * "quick-password" value in the quick-lock shared preferences. Each edit of password_input is
 * compared with the stored value. A match clears "is-quick-locked" and starts UnlockAsyncTask,
 * which calls Utils.handleInitialScreen off the main thread. If no password is stored when the
 * activity is created, a two-field create-password dialog is shown; its fields are cross-checked
 * by PasswordValidator, and CreateLockPasswordOkListener saves the value. The finish broadcast
 * receiver is registered only between onResume and onPause, and mHideHandler orders the two-phase
 * hiding and showing of the controls and system bars.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NavUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.lang.ref.WeakReference

/**
 * lock-screen activity that appears when a screen is locked
 */
class QuickLockScreenActivity : AppCompatActivity(), OnKeyboardVisibilityListener {
    /**
     * Assigned in onCreate and used with !! in onResume and onPause, so it must be set before the
     * first onResume.
     */
    private var finishReceiver: FinishBroadcastReceiver? = null

    /**
     * Runs on every return to the foreground: it clears any half-typed password and marks the
     * device as quick-locked again.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Only broadcasts sent through LocalBroadcastManager with this action reach the receiver,
        // so only senders in this process can finish the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver!!, IntentFilter("com.jaltatia.endpoint.avayakiosk.action.QUICK_LOCK_FINISH"))
        val editText = findViewById<TextInputEditText>(R.id.password_input)
        editText.setText("")
        Utils.getQuickLockSharedPreferences(this).edit().putBoolean("is-quick-locked", true)
            .apply()
    }
    /**
     * True while the controls and system bars are shown; toggle() reads it to choose between
     * hide() and show().
     */
    private var mVisible = false
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * every posted runnable runs on the UI thread.
     */
    private val mHideHandler = Handler()
    /**
     * Second phase of hide(): it is posted UI_ANIMATION_DELAY ms after the controls are hidden,
     * and show() removes it if it is still pending.
     */
    private val mHidePart2Runnable = Runnable { // Delayed removal of status and navigation bar
        val layout = findViewById<ConstraintLayout>(R.id.root)
        layout.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
    /**
     * Second phase of show(): it is posted by show() and removed by hide(), so only the later of
     * two quick toggles takes effect.
     */
    private val mShowPart2Runnable = ShowPart2Runnable(this)
    private val mHideRunnable = Runnable { hide() }

    /**
     * Built on first read, and onCreate reads it when it adds the window flags, so the dialog
     * exists before any click on reset_password.
     */
    private val mResetPasswordDialog: AlertDialog by lazy(ResetPasswordDialogProvider(this))

    private fun askPermission() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.permission_dialog_title)
            .setMessage(R.string.permission_dialog_body)
            .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                startActivityForResult(
                    intent,
                    SYSTEM_ALERT_WINDOW_PERMISSION
                )
            })
            .create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before onResume can run, which the !! in onResume depends on.
        finishReceiver = FinishBroadcastReceiver(this)
        // This relies on the decor view's first child being a LinearLayout with at least two
        // children; any other layout throws a ClassCastException or a null failure here.
        setKeyboardVisibilityListener(this)
        // Both flags are distinct single bits, so adding them gives the same mask as combining
        // them with or.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        setShowWhenLocked(true)
        setContentView(R.layout.activity_quick_lock_screen)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mVisible = true
        findViewById<TextInputEditText>(R.id.password_input).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // do nothing
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // do nothing
            }
            // Preferences are read on every edit, so a password saved later by the create dialog
            // takes effect without restarting the activity.
            override fun afterTextChanged(s: Editable) {
                val quickLockPassword = Utils.getQuickLockSharedPreferences(this@QuickLockScreenActivity)
                    .getString("quick-password", null)
                // When no password is stored the value is null, and a String never equals null, so
                // nothing unlocks until a password has been created.
                if (s.toString() == quickLockPassword) {
                    Utils.getQuickLockSharedPreferences(this@QuickLockScreenActivity).
                        edit().putBoolean("is-quick-locked", false).apply()
                    // A new task is made for each match, because an AsyncTask instance can be
                    // executed only once. The flag is cleared first, so the preference already
                    // reads unlocked when handleInitialScreen runs.
                    UnlockAsyncTask().execute(this@QuickLockScreenActivity)
                }
            }
        })

        findViewById<TextView>(R.id.reset_password).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mResetPasswordDialog.show()
            }
        })
        mResetPasswordDialog.window?.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        val quickLockPassword = Utils.getQuickLockSharedPreferences(this)
            .getString("quick-password", null)
        // The create dialog appears only when no password exists. Its Cancel button clears the
        // lock flag and finishes this activity.
        if (quickLockPassword == null) {
            createCreateLockPasswordDialog().show()
        }
        // Set up the user interaction to manually show or hide the system UI.
        findViewById<ConstraintLayout>(R.id.root).setOnClickListener { toggle() }
        // The button is hidden, but onRequestPermissionsResult still clicks it programmatically,
        // which runs whatever listener is set here.
        val button = findViewById<Button>(R.id.emergency)
        button.setVisibility(View.INVISIBLE)
        button.setOnClickListener(NoOpClickListener)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // request code 7 is the CALL_PHONE permission request
        if (requestCode == 7 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "CALL_PHONE permission granted")
            val button = findViewById<Button>(R.id.emergency)
            button.callOnClick()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val editText = findViewById<TextInputEditText>(R.id.password_input)
        editText.setText("")
        // The default of 0 means an intent without "lock-delay" only clears the input. A positive
        // delay sends the same intent, with its extras, to FullscreenLauncherActivity instead.
        val lockDelay = intent.getIntExtra("lock-delay", 0)
        if (lockDelay > 0) {
            Log.d(TAG, "forward intent to FullscreenLauncherActivity and finish QuickLock")
            intent.component = ComponentName(this, FullscreenLauncherActivity::class.java)
            // finish() only schedules teardown, so the startActivity call on the next line still
            // runs from this activity.
            finish()
            startActivity(intent)
        }
    }

    /**
     * When the password field is hidden, the first key press reveals it, seeds it with the key's
     * display label and puts the cursor at the end. When the field is shown but unfocused, the key
     * is replayed into the field once focus arrives, and the focus listener then removes itself so
     * the replay happens once. Returning true reports every key as handled without calling super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val container = findViewById<TextInputLayout>(R.id.password_layout)
        if (container.visibility == View.GONE) {
            findViewById<TextInputLayout>(R.id.password_layout).visibility = View.VISIBLE
            findViewById<TextInputEditText>(R.id.password_input).requestFocus()
            // setText fires the password watcher, so this seeded character is already compared
            // against the stored password.
            findViewById<TextInputEditText>(R.id.password_input).setText(
                event.displayLabel.toString()
            )
            val editable = findViewById<TextInputEditText>(R.id.password_input).text
            if (editable != null) {
                val length = editable.length
                findViewById<TextInputEditText>(R.id.password_input).setSelection(length)
            }
        } else if (!findViewById<TextInputEditText>(R.id.password_input).hasFocus()) {
            findViewById<TextInputEditText>(R.id.password_input).onFocusChangeListener =
                object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View, hasFocus: Boolean) {
                        if (hasFocus) {
                            val passwordInput =
                                findViewById<TextInputEditText>(R.id.password_input)
                            passwordInput.onKeyDown(keyCode, event)
                            passwordInput.onFocusChangeListener = null
                        }
                    }
                }
            findViewById<TextInputEditText>(R.id.password_input).requestFocus()
        }
        return true
    }

    /**
     * The positive button gets a null listener here. CreateLockPasswordOkListener, which reads its
     * fields and validators from a CreateLockPasswordShowListener, re-validates both fields and
     * dismisses the dialog only when neither shows an error.
     */
    private fun createCreateLockPasswordDialog(): AlertDialog {
        val c: Context = this
        val pass1 = EditText(c)
        val pass2 = EditText(c)
        pass1.textSize = 20f
        pass2.textSize = 20f
        pass1.height = ViewGroup.LayoutParams.WRAP_CONTENT
        pass2.height = ViewGroup.LayoutParams.WRAP_CONTENT
        pass1.backgroundTintList = ColorStateList.valueOf(getColor(R.color.c19))
        pass2.backgroundTintList = ColorStateList.valueOf(getColor(R.color.c19))
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // setMargins takes pixels. One LayoutParams object is shared by both fields, so changing
        // it changes both.
        layoutParams.setMargins(20, 10, 20, 10)
        pass1.layoutParams = layoutParams
        pass1.setHint(R.string.lock_password_hint)
        pass1.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        pass2.layoutParams = layoutParams
        pass2.setHint(R.string.lock_password2_hint)
        pass2.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Each validator checks its own field and compares it with the other, so typing in either
        // field refreshes the mismatch state of both.
        val validator1 = PasswordValidator(pass1, pass2)
        val validator2 = PasswordValidator(pass2, pass1)
        pass1.addTextChangedListener(validator1)
        pass2.addTextChangedListener(validator2)
        val layout = LinearLayout(c)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(pass1)
        layout.addView(pass2)
        val alertDialog = MaterialAlertDialogBuilder(c, R.style.AlertDialogTheme)
            .setTitle(R.string.create_password_dialog_title)
            .setIcon(R.drawable.ic_quick_lock)
            .setMessage(R.string.create_password_dialog_message)
            .setCancelable(true)
            .setView(layout)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(
                R.string.cancel
            ) { d, _ ->
                Utils.getQuickLockSharedPreferences(this).
                    edit().putBoolean("is-quick-locked", false).apply()
                finish()
                d.dismiss()
            }
            .create()
        Utils.changeTouchableAreaOfView(pass2, 12)
        alertDialog.setOnShowListener(
            CreateLockPasswordShowListener(this,
                alertDialog,
                validator1,
                pass1,
                validator2,
                pass2)
        )
        alertDialog.window?.setGravity(Gravity.TOP)
        alertDialog.window?.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD +
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        // Together with setCancelable(true), a tap outside cannot cancel the dialog, but the back
        // key can, and it goes to the cancel listener set next.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setOnCancelListener(CreateLockPasswordCancelListener(alertDialog));
        return alertDialog
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // Pairs with the registration in onResume, so at most one registration is active; a finish
        // broadcast sent while paused is not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver!!)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun toggle() {
        if (mVisible) {
            // The keyboard is closed before hide() clears and collapses the password field it may
            // be attached to.
            hideKeyboard()
            hide()
        } else {
            show()
        }
    }

    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        val controlsView = findViewById<LinearLayout>(R.id.fullscreen_content_controls)
        controlsView.visibility = View.GONE
        // Clearing the text and setting the layout to GONE makes onKeyDown's first branch reveal
        // and seed the field on the next key press.
        findViewById<TextInputEditText>(R.id.password_input).editableText.clear()
        findViewById<TextInputLayout>(R.id.password_layout).visibility = View.GONE
        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        // Example: hide at t=0 and show at t=100 ms. show() removes this runnable before it fires
        // at 300 ms, so the bars stay visible.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        // Show the system bar
        val layout = findViewById<ConstraintLayout>(R.id.root)
        // Only layout flags are kept, so the status and navigation bars reappear while content
        // still lays out behind them.
        layout.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    /**
     * super is never called; back only flips between the hidden and shown states.
     */
    override fun onBackPressed() {
        Log.d(TAG, "eat back press")
        // super is not called, so the back press never leaves the lock screen
        toggle()
    }

    fun hideKeyboard() {
        val view: View? = this.getCurrentFocus()
        view?.let {
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    fun openKeyboard() {
        val view: View? = this.getCurrentFocus()
        view?.let {
            getSystemService(InputMethodManager::class.java)
                .showSoftInput(view, 0);
        }
    }

    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        val parentView = ((window.decorView) as ViewGroup).getChildAt(0) as LinearLayout
        val contentView = parentView.getChildAt(1)
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
            KeyboardVisibilityWatcher(contentView, onKeyboardVisibilityListener)
        )
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
    }

    override fun onVisibilityChanged(visible: Boolean) {
        Log.d(TAG, "keyboard is " + if (visible) "visible" else "invisible")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Kept in the companion, so this value is shared by all instances and mirrors the window
        // focus of the most recent instance to report a change.
        isForeground = hasFocus
    }

    /**
     * The fields are held through weak references; if either view has been collected,
     * afterTextChanged returns without changing any error.
     */
    private class PasswordValidator(password: EditText, other: EditText) :
        TextWatcher {
        val mPasswordRef: WeakReference<EditText>
        val mPasswordOtherRef: WeakReference<EditText>
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { // do nothing
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { // do nothing
        }

        override fun afterTextChanged(s: Editable) {
            val password = mPasswordRef.get() ?: return
            val other = mPasswordOtherRef.get() ?: return
            var errorString: String? = null
            // The length check uses the edited text s, and fewer than 4 characters is an error.
            // Example: "abc" typed while the other field holds "abcd" gives the length error and
            // then the mismatch error, joined by a newline, because trimIndent reduces the raw
            // string to the first message plus a line break.
            if (s.length < 4) {
                errorString =
                    password.context.getString(R.string.create_password_dialog_length_error)
            }
            // A mismatch is reported only when the other field has text, so the field typed first
            // does not complain while the second is still empty.
            if (!TextUtils.equals(password.text.toString(),
                    other.text.toString()) && other.getText().length > 0
            ) {
                errorString = (if (errorString == null) "" else """
     $errorString

     """.trimIndent()) +
                    password.context.getString(
                        R.string.create_password_dialog_mismatch_error
                    )
            } else if (other.getText().length > 3) {
                // Reached when the texts match, or when the other field is empty (then the length
                // test fails). A match of 4 or more characters clears the other field's stale
                // error, because its own watcher does not run on this edit.
                other.error = null
            }
            // A null value removes the error indicator, which CreateLockPasswordOkListener
            // requires on both fields before it saves.
            password.error = errorString
        }

        init {
            mPasswordRef = WeakReference(password)
            mPasswordOtherRef = WeakReference(other)
        }
    }

    private class FinishBroadcastReceiver(activity: Activity) :
        BroadcastReceiver() {
        private val quickLockActivityRef: WeakReference<Activity> =
            WeakReference(activity)

        override fun onReceive(context: Context, intent: Intent) {
            // If the activity has already been collected, the broadcast is ignored.
            if (quickLockActivityRef.get() == null) return
            if ("com.jaltatia.endpoint.avayakiosk.action.QUICK_LOCK_FINISH" == intent.action) {
                Log.d(TAG, "FinishBroadcastReceiver: received finish broadcast")
                quickLockActivityRef.get()!!.finish()
            }
        }
    }

    private class UnlockAsyncTask : AsyncTask<Context?, Void?, Void?>() {
        /**
         * Only the first context is used, and a null context skips the work entirely.
         */
        override fun doInBackground(vararg contexts: Context?): Void? {
            val context = contexts[0]
            if (context != null) {
                Utils.handleInitialScreen(context)
            }
            return null
        }
    }

    companion object {
        private const val AUTO_HIDE_DELAY_MILLIS = 3000
        private const val SYSTEM_ALERT_WINDOW_PERMISSION = 2084
        private const val TAG = "QuickLock"

        /**
         * Delay between UI widget updates and a change of the status
         * and navigation bar.
         */
        private const val UI_ANIMATION_DELAY = 300
        /**
         * Written from onWindowFocusChanged and readable from any class without an activity
         * reference.
         */
        var isForeground = false
        var requestId = 0

        /**
         * Whether or not the system UI should be auto-hidden after
         * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
         */
        private const val AUTO_HIDE = true
    }
}
