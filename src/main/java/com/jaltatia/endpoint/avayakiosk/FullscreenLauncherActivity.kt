/*
 * Runs a kiosk home screen that shows a grid of apps and uses lock task mode to pin the device
 * whenever policy allows it and the login service reports an active registration. Login state
 * comes in through a bound login service and through a broadcast receiver registered on the
 * application. Both feed handleRegistrationState, which keeps the result in companion fields
 * shared by every instance. Window focus changes, the lock toggle and the receiver then read that
 * state, plus quick-lock flags kept in shared preferences, to decide between starting lock task
 * mode, asking for an unpin password, or leaving pinning to the system. A static phone-state
 * listener brings the launcher back to the front around calls while quick lock is set.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jaltatia.endpoint.login.service.IJaltatiaLoginService
import kotlinx.android.synthetic.main.activity_fullscreen_launcher.*
import java.lang.ref.WeakReference
import java.util.Arrays

/**
 * Launcher activity to show available packages.
 */
class FullscreenLauncherActivity : AppCompatActivity() {
    /**
     * Set once in onCreate when lock task is permitted and the app grid is not empty. It is
     * consumed by the first unchecked toggle that happens while the keyguard is locked, which
     * stops lock task without asking for a password.
     */
    private var mSkipAuthorization = false

    /**
     * Jaltatia Login Service
     */
    var mJaltatiaLoginService: IJaltatiaLoginService? = null
    private val mPolicyManager: DevicePolicyManager by lazy {
        getSystemService(DevicePolicyManager::class.java)
    }
    internal val mActivityManager: ActivityManager by lazy {
        getSystemService(ActivityManager::class.java)
    }
    internal val mKeyGuard: KeyguardManager by lazy {
        getSystemService(KeyguardManager::class.java)
    }
    /**
     * Built in onCreate and refreshed on every onResume.
     */
    private var mAppIconsAdapter: AppIconsAdapter? = null
    private var mBrioLoginServiceConnection: BrioLoginServiceConnection? = null
    private var mRegistrationStateReceiver: BroadcastReceiver? = null
    /**
     * Raised by a touch or an accessibility click on the lock toggle and cleared after one
     * unchecked event is handled, so only user-driven unchecks open the password dialog.
     */
    private var isFromTouch = false
    /**
     * Mirrors window focus as reported by onWindowFocusChanged.
     */
    var isForeground = false
    private var isLockEnabled = false
    /**
     * Used by the lock-task retry runnable to repost itself 100 ms later.
     */
    private val mHandler = Handler()
    private lateinit var mLockTouchListener: LockTouchListener
    private lateinit var lockAccessibilityDelegate: LockAccessibilityDelegate
    private var isRestart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: START $intent")

        // The receiver clears the is-quick-locked flag when this package is replaced, so an
        // upgrade does not bring back a stale quick lock.
        if (mPackageUpgradedReceiver == null) {
            mPackageUpgradedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    getPreferences(Context.MODE_PRIVATE).edit()
                            .remove("is-quick-locked").apply()
                }
            }
            registerReceiver(mPackageUpgradedReceiver,
                    IntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED))
        }

        val ctx: Context = applicationContext
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        // The listener lives in the companion object, so any earlier instance is unsubscribed
        // before a new one is made; this keeps only one call-state listener from this code active
        // across activity recreations.
        PHONE_STATE_LISTENER?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
        PHONE_STATE_LISTENER = MyPhoneStateListener(ctx)
        tm.listen(PHONE_STATE_LISTENER, PhoneStateListener.LISTEN_CALL_STATE)

        // The companion flag survives activity recreation, so the media button filters are
        // registered once per process.
        if (!isMediaButtonReceiverRegistered) {
            DeskPhoneEventReceiver.registerIntentFilters(ctx)
            isMediaButtonReceiverRegistered = true
        }
        if (!sIsRegisteredWithWatchdog) {
            registerWithPlatformWatchdogService(this)
        }

        bindToLoginService()

        // listen for login state changes and for the user unlocking the device
        if (mRegistrationStateReceiver == null) {
            // It is registered on the application rather than the activity and unregistered in
            // onDestroy. The filter also takes LOGIN_STATE_CHANGED_OLD, but onReceive only acts on
            // the newer action string.
            mRegistrationStateReceiver = ActivationBroadcastReceiver(mActivityManager)
            val filter = IntentFilter(LOGIN_STATE_CHANGED)
            filter.addAction(LOGIN_STATE_CHANGED_OLD)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            filter.addAction(SERVICE_STATE_CHANGE)
            application.registerReceiver(mRegistrationStateReceiver,
                    filter)
        }

        setContentView(R.layout.activity_fullscreen_launcher)
        // The listener is attached before isChecked is set to true below, so that assignment
        // already runs the checked branch and can schedule a lock task start.
        this.lock.setOnCheckedChangeListener(
                LockCheckedChangeListener())
        mLockTouchListener = LockTouchListener()
        lock.setOnTouchListener(mLockTouchListener)
        lockAccessibilityDelegate = LockAccessibilityDelegate()
        lock.accessibilityDelegate = lockAccessibilityDelegate
        // Returning true consumes the long press, so it does not also count as a click.
        this.lock.setOnLongClickListener {
            Toast.makeText(this@FullscreenLauncherActivity,
                    this@FullscreenLauncherActivity.getString(R.string.app_name) + ": 3.2.0.0.0003",
                    Toast.LENGTH_LONG).show()
            true
        }
        // The toggle starts checked; the branch below unchecks and disables it when the device
        // policy does not permit lock task for this package.
        this.lock.isChecked = true
        isLockEnabled = mKeyGuard.isKeyguardSecure
        mAppIconsAdapter = AppIconsAdapter(this)
        gridview.adapter = mAppIconsAdapter
        if (!mPolicyManager.isLockTaskPermitted(packageName)) {
            lock.isEnabled = false
            lock.isChecked = false
        } else {
            if (mAppIconsAdapter!!.count > 0) {
                lock.isEnabled = true
                mSkipAuthorization = true
            } else {
                Log.d(TAG,
                        "UNEXPECTED: mLock.isEnabled=" + lock.isEnabled)
            }
        }

        // treat start-up like an unlock so that the quick lock state is cleared
        mRegistrationStateReceiver!!.onReceive(this, Intent(Intent.ACTION_USER_PRESENT))

    }


    /**
     * Binds to the [com.jaltatia.endpoint.login.service.BrioLoginService].
     */
    private fun bindToLoginService() {
        // An explicit component is set, and flags 0 mean the bind does not create the service;
        // onServiceConnected runs only once that service is up.
        val intent = Intent()
        intent.component = BRIO_LOGIN_SERVICE_COMPONENT
        mBrioLoginServiceConnection = BrioLoginServiceConnection()
        val result = bindService(intent, mBrioLoginServiceConnection!!, 0)
        Log.d(TAG,
                "mBrioLoginServiceConnection is " + (if (result) "" else "not ") + "bound")
    }

    /**
     * Stores the current login state; clears the quick lock on the first check when unregistered.
     */
    private fun handleRegistrationState(loginstate: Int) {
        // Repeats of the same state are skipped, except UNREGISTERED, which is always reprocessed.
        // For example, REGISTERED_ACTIVE followed by REGISTERED_ACTIVE returns early the second
        // time, but UNREGISTERED twice runs both times.
        if (!firstTime && registrationState == loginstate && loginstate != LoginState.UNREGISTERED) {
            Log.d(TAG, "handleRegistrationState same state - returning")
            return
        }

        // If this is our first registration-check and we're unregistered, we need
        // to clear out our 'quick lock' state.
        if (firstTime && loginstate == LoginState.UNREGISTERED) {
            Log.d(TAG, "handleRegistrationState finishing as firsttime and unregistered")
            // Quick-lock listeners react to the local QUICK_LOCK_FINISH broadcast, and the
            // lock-pressed flag is reset alongside it.
            Utils.getQuickLockSharedPreferences(this@FullscreenLauncherActivity).edit().putBoolean(
                    "is-lock-pressed",
                    false).apply()

            LocalBroadcastManager.getInstance(this@FullscreenLauncherActivity).sendBroadcast(Intent("com.jaltatia.endpoint.avayakiosk.action.QUICK_LOCK_FINISH"))
        }
        // firstTime and registrationState live in the companion object, so the first-check rule
        // applies once per process, not once per activity instance.
        firstTime = false
        registrationState = loginstate
    }

    /**
     * Register this package with the platform watchdog service.
     */
    private fun registerWithPlatformWatchdogService(context: Context) {
        // Sent as a broadcast so the watchdog can restart this package with the restart action
        // given in the extras; the companion flag stops repeat registrations in the same process.
        val intent = Intent()
        intent.action = "jaltatia.intent.action.WATCHDOG_REGISTER"
        intent.putExtra("watchdog_restart_action", "com.jaltatia.endpoint.action.RESTART")
        intent.putExtra("watchdog_package_name", context.packageName)
        Log.d(TAG, "Register with platform watchdog service")
        context.sendBroadcast(intent)
        sIsRegisteredWithWatchdog = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent $intent")
        // Storing the new intent matters because onWindowFocusChanged and onResume read intent
        // later to decide whether to lock.
        setIntent(intent)
        // A fresh adapter is built for each new intent.
        val adapter = AppIconsAdapter(this)
        gridview.adapter = adapter
        if (intent.hasExtra("com.jaltatia.endpoint.avayakiosk.action.LOCK_INTENT")) {
            Log.d(TAG,
                    "lock icon was pressed stop lock task reset quick lock and launching lock screen")
            // The lock screen intent travels as a parcelable extra; the quick-lock flag is cleared
            // first so onResume does not relaunch the quick lock screen on top of it.
            val prefs = getPreferences(Context.MODE_PRIVATE)
            prefs.edit().putBoolean("is-quick-locked", false).apply()
            val lockintent = intent.getParcelableExtra<Intent>("com.jaltatia.endpoint.avayakiosk.action.LOCK_INTENT")
            invokeAndroidLock(lockintent)
        }
        // When a home key press arrives while quick locked, the method returns here and the
        // initial-screen handling below is skipped.
        if (intent.hasExtra("android.intent.extra.FROM_HOME_KEY")) {
            if (intent.getBooleanExtra("android.intent.extra.FROM_HOME_KEY",
                            false) && getPreferences(Context.MODE_PRIVATE).getBoolean(
                            "is-quick-locked",
                            false)) {
                Log.d(TAG, "HOME KEY DETECTED returning")
                return
            }
        }
        // show the initial screen once after login
        val origIntent: Intent? = this.intent
        if (origIntent != null && origIntent.hasExtra("EXTRA_LOGGED_IN")) {
            origIntent.removeExtra("EXTRA_LOGGED_IN")
            Log.d(TAG, "handle initial screen after login")
            Utils.handleInitialScreen(this)
        }
    }

    /**
     * Launch android lock screen
     * @param lockIntent
     */
    private fun invokeAndroidLock(lockIntent: Intent) {
        try {
            // Needs a new task flag because the lock intent is started outside this activity's own
            // task flow.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(lockIntent)
            // Clearing the intent sends the next onWindowFocusChanged into its null-intent branch
            // and makes onResume re-check the lock.
            setIntent(null)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "stopLockTask failed", e)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.v(TAG, "onResume: lock.enabled is " + this.lock.isEnabled)
        // The quick lock screen is restored only when both the is-quick-locked flag and a
        // non-empty stored quick password exist.
        val isQuickLocked =
                Utils.getQuickLockSharedPreferences(this@FullscreenLauncherActivity).getBoolean(
                        "is-quick-locked",
                        false)
        val hasPassword = !TextUtils.isEmpty(
                Utils.getQuickLockSharedPreferences(this@FullscreenLauncherActivity).getString(
                        "quick-password",
                        null))
        if (this.lock.isEnabled) {
            // an intent without action and extras leaves the lock state untouched
            if (intent == null || intent.action != null || intent.extras != null) {
                this.lock.isChecked = true
            }

            if (isQuickLocked && hasPassword) {
                Log.d(TAG, "quick lock should be restored")
                startActivity(Intent(this, QuickLockScreenActivity::class.java))
                // Returning skips the adapter refresh while the quick lock screen is coming up.
                return
            }
        }
        if (mAppIconsAdapter != null) {
            mAppIconsAdapter!!.refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.v(TAG, "onPause: lock.enabled is " + this.lock.isEnabled)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // Each teardown step nulls its field, so a second pass does nothing.
        if (mPackageUpgradedReceiver != null) {
            unregisterReceiver(mPackageUpgradedReceiver)
            mPackageUpgradedReceiver = null
        }
        if (mRegistrationStateReceiver != null) {
            application.unregisterReceiver(mRegistrationStateReceiver)
            mRegistrationStateReceiver = null
        }
        if (mBrioLoginServiceConnection != null) {
            unbindService(mBrioLoginServiceConnection!!)
            mBrioLoginServiceConnection = null
        }
        // The relaunch carries EXTRA_LOGGED_IN and RESTART, which onNewIntent and
        // onWindowFocusChanged consume to show the initial screen. It is skipped while the device
        // is locked.
        if (isRestart) {
            Log.d(TAG, "onDestroy restarting")
            isRestart = false
            val intent = Intent(this, FullscreenLauncherActivity::class.java)
            intent.putExtra("EXTRA_LOGGED_IN", true)
            intent.putExtra("RESTART", true)
            if (!mKeyGuard.isDeviceLocked()) {
                Log.d(TAG, "onDestroy restarted @@@@@")
                startActivity(intent)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus is the signal for every lock decision below, because lock task can only be started
        // from the focused window.
        isForeground = hasFocus
        if (hasFocus) {
            // The sticky immersive flags hide the status and navigation bars again each time focus
            // returns.
            gridview.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            val isLockClick =
                    getPreferences(Context.MODE_PRIVATE).getBoolean(
                            "is-lock-pressed",
                            false)
            // A pressed lock icon takes priority. The flag is reset first, so one press is handled
            // only once. If the service is unbound, the status is null and counts as not
            // registered, but stopLockTask is skipped and only an error is logged.
            if (mPolicyManager.isLockTaskPermitted(packageName) && isLockClick) {
                // lock icon was pressed: leave lock task mode unless the user is registered
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean("is-lock-pressed",
                        false).apply()
                try {
                    val status = mJaltatiaLoginService?.getLoginStatus()
                    if (status != LoginState.REGISTERED_ACTIVE) {
                        if (mJaltatiaLoginService != null) {
                            try {
                                stopLockTask()
                            } catch (e: IllegalStateException) {
                                Log.e(TAG, "stopLockTask failed", e)
                            }
                        } else {
                            Log.e(TAG, "mJaltatiaLoginService is null")
                        }
                    } else {
                        this.lock.isChecked = true
                        this.lock.isEnabled = true
                    }
                } catch (e: java.lang.IllegalStateException) {
                    Log.e(TAG, "IllegalStateException: failed to lock task")
                } catch (e: RemoteException) {
                    Log.e(TAG, "RemoteException: failed to lock task")
                } catch (e: IllegalArgumentException) {
                    // Setting the flag back to true makes the next focus gain retry the lock-icon
                    // handling.
                    Log.e(TAG, "failed to lock: " + e.message)
                    getPreferences(Context.MODE_PRIVATE).edit().putBoolean(
                            "is-lock-pressed",
                            true).apply()
                }
                Log.d(TAG, "returning from LOCK_ICON_PRESSED - locking")
                // The method returns after lock-icon handling whether or not lock task was
                // stopped, so the intent-driven locking below does not undo it.
                return
            } else {
                Log.d(TAG, "LOCK_ICON_PRESSED - not locking")
            }
            val intent = intent
            // Read from the companion state written by handleRegistrationState.
            val isRegistered = registrationState == LoginState.REGISTERED_ACTIVE

            if (intent != null) {
                Log.d(TAG, "onWindowFocusChanged : intent:$intent")
                // Lock task is started here only for a MAIN intent, when policy permits it, when
                // the device is not already in lock task mode and when the user is registered; the
                // task is moved to the front first so the pinned task is this one.
                if (Intent.ACTION_MAIN == intent.action &&
                        mPolicyManager.isLockTaskPermitted(packageName) && mActivityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    Log.d(TAG, "onWindowFocusChanged ACTION=" + intent.action)
                    if (isRegistered) {
                        mActivityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                        try {
                            if (isLockClick) {
                                if (lock.isChecked) {
                                    Log.d(TAG, "abort lock as unlock in progress")
                                    return
                                }
                            }
                            Log.d(TAG,
                                    "onWindowFocusChanged registered so locking")
                            safeStartLockTask()
                            this.lock.isChecked = true
                            this.lock.isEnabled = true
                        } catch (e: java.lang.IllegalStateException) {
                            Log.e(TAG, "IllegalStateException: failed to lock task")
                        }
                    }
                }
                // The extra key comes from FromActionReference and the value it is compared to
                // from ServiceStateChangeReference, both given the receiver. A launch from the
                // receiver's SERVICE_STATE_CHANGE path, or a user-present value, leads to locking.
                val from = FromActionReference.get(mRegistrationStateReceiver)
                val fromValue = intent.getStringExtra(from.toString())
                if (!TextUtils.isEmpty(fromValue) && (Intent.ACTION_USER_PRESENT == fromValue || ServiceStateChangeReference.get(mRegistrationStateReceiver).toString() == fromValue)) {
                    Log.d(TAG, "onWindowFocusChanged : ACTION_USER_PRESENT locking")
                    if (mPolicyManager.isLockTaskPermitted(packageName) && mActivityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                        Log.d(TAG,
                                "onWindowFocusChanged mKeyGuard.isDeviceLocked()=" + mKeyGuard.isDeviceLocked)
                        // When the user is not actively registered, the task is still brought to
                        // the front before lock task is attempted.
                        if (registrationState != LoginState.REGISTERED_ACTIVE) {
                            mActivityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                        }
                        try {
                            safeStartLockTask()
                            lock.isChecked = true
                            lock.isEnabled = true
                        } catch (e: IllegalStateException) {
                            Log.e(TAG, "IllegalStateException: failed to lock task")
                        }
                    }
                    // Re-checks the toggle after 100 ms, after the window settles, whether or not
                    // lock task was started above.
                    Handler().postDelayed({ lock.isChecked = true }, 100)
                }
            } else {
                Log.d(TAG,
                        "intent is null - probably returning from login unlock so lock screen")
                // A null intent comes from invokeAndroidLock clearing it. Lock task is restarted
                // here only for a registered user.
                if (mPolicyManager.isLockTaskPermitted(packageName) && mActivityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    Log.d(TAG,
                            "onWindowFocusChanged mKeyGuard.isDeviceLocked()=" + mKeyGuard.isDeviceLocked)
                    // lock if we have a registered account
                    if (isRegistered) {
                        mActivityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                        try {
                            Log.d(TAG,
                                    "onWindowFocusChanged registered and intent is null - locking")
                            safeStartLockTask()
                            this.lock.isChecked = true
                            this.lock.isEnabled = true
                        } catch (e: java.lang.IllegalStateException) {
                            Log.e(TAG, "IllegalStateException: failed to lock task")
                        }
                    }
                }
            }
            if (intent != null) {
                // RESTART comes from the onDestroy relaunch; it is removed so the initial screen
                // is shown once.
                if (intent.hasExtra("RESTART")) {
                    Log.d(TAG, "onWindowFocusChanged RESTART")
                    intent.removeExtra("RESTART")
                    Utils.handleInitialScreen(this)
                }
                Log.d(TAG, "clearing intent action")
                // Clearing the action stops later focus gains from taking the ACTION_MAIN locking
                // path again for the same intent.
                intent.action = null
            }
        }
    }

    /**
     * Starts lock task mode, retrying while the window has focus.
     */
    fun safeStartLockTask() {
        Log.d(TAG, "safeStartLockTask")
        // Resets the budget to 15 attempts before each fresh start. A run made while the retry
        // chain from a previous call is still pending shares the same runnable and counter.
        mLockTaskRetryRunnable.lifetime = 15
        mLockTaskRetryRunnable.run()
    }

    /**
     * LockTaskRetryRunnable
     */
    private val mLockTaskRetryRunnable = object : Runnable {
        // Attempt budget shared by every run. Each run made while focused uses one unit, so 15
        // units at 100 ms spacing cover the 1.5 seconds in the warning text.
        var lifetime = 15
        override fun run() {
            // if not in foreground or out of retries, abandon lock
            if (hasWindowFocus() && lifetime-- > 0) {
                Log.d(TAG, "safeLockTask retry locking #$lifetime")
                try {
                    // Skips the call when lock task mode is already active, so repeated triggers
                    // do not restart it.
                    if (this@FullscreenLauncherActivity.mActivityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                        this@FullscreenLauncherActivity.startLockTask()
                    }
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG,
                            "isForground lied to us, looping until lock task succeeds or lifetime expires")
                    mHandler.postDelayed(this, 100L)
                }
            } else if (hasWindowFocus() && lifetime == 0) {
                Log.w(TAG,
                        "could not safely lock task for 1.5 seconds")
            }
        }
    }

    /**
     * Login Service Connection
     */
    private inner class BrioLoginServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d(TAG, "connected to JaltatiaLoginService")
            // The login status is read right away, so the launcher learns its registration state
            // without waiting for a broadcast.
            mJaltatiaLoginService = IJaltatiaLoginService.Stub.asInterface(service)
            try {
                val loginstate = mJaltatiaLoginService?.getLoginStatus()
                if (loginstate != null) {
                    handleRegistrationState(loginstate)
                }
            } catch (e: RemoteException) {
                Log.e(TAG, "failed to call mJaltatiaLoginService.getLoginStatus()", e)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(TAG, "disconnected from JaltatiaLoginService")
            // Afterwards callers see a null service; the registration state already stored in the
            // companion is kept.
            mJaltatiaLoginService = null
        }
    }

    /**
     * mLock checked change listener
     */
    internal inner class LockCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        val activity = this@FullscreenLauncherActivity

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            Log.d(TAG, "onCheckedChanged isChecked=$isChecked")
            if (isChecked) {
                // The 100 ms delay lets the toggle's own event finish before lock task starts;
                // safeStartLockTask then handles its own retries.
                if (mPolicyManager.isLockTaskPermitted(
                                packageName) && mActivityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    Handler().postDelayed({ safeStartLockTask() }, 100L)
                }
            } else if (mSkipAuthorization && mKeyGuard.isDeviceLocked) {
                // keyguard is locked: leave lock task mode and go to the system launcher
                mSkipAuthorization = false
                Log.d(TAG,
                        "onCheckedChanged keyguard locked and should skip - stop lock")
                try {
                    stopLockTask()
                } catch (e: java.lang.IllegalStateException) {
                    Log.e(TAG, "stopLockTask failed", e)
                }
                // The explicit component sends the user to that launcher activity after pinning is
                // dropped.
                this@FullscreenLauncherActivity.startActivity(Intent().setComponent(
                        ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")))
            } else if (isFromTouch) {
                // ask for the password before unpinning
                val alertDialog: AlertDialog = AlertDialog.Builder(
                        this@FullscreenLauncherActivity).setView(
                        R.layout.unpin_password).setNegativeButton(R.string.cancel,
                        LockCancelButtonClickListener()).create()
                // UnpinPasswordOkListener gets the dialog so it can read the password field; both
                // cancel paths put the toggle back to checked, which restarts lock task.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getText(R.string.ok),
                        UnpinPasswordOkListener(this, alertDialog))
                alertDialog.setOnCancelListener(LockCancelListener())
                // These window flags let the dialog appear and take input while the keyguard is
                // showing.
                alertDialog.window?.addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                // Without focus the dialog is not shown and the toggle is checked again, which
                // re-enters the checked branch and keeps lock task.
                if (this@FullscreenLauncherActivity.hasWindowFocus()) {
                    alertDialog.show()
                    val passwordView =
                            alertDialog.findViewById<View>(R.id.password)!!
                    passwordView.requestFocus()
                } else {
                    Log.w(TAG,
                            "will not show admin dialog as window focus was lost, performing mLock.setChecked")
                    lock.isChecked = true
                }
                isFromTouch = false
            } else {
                Log.e(TAG, "logged-out isFromTouch=" + isFromTouch + " mKeyGuard.isDeviceLocked()="
                        + mKeyGuard.isDeviceLocked)
            }
        }

        /**
         * Listener used to capture the cancel button of the "unpin password" dialog.
         */
        private inner class LockCancelButtonClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Re-checking the toggle runs onCheckedChanged again, which restarts lock task if
                // it was left.
                lock.isChecked = true
            }
        }

        /**
         * Listener used to detect cancel of the "unpin password" dialog.
         */
        private inner class LockCancelListener : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                lock.isChecked = true
            }
        }
    }

    /**
     * Listener used to detect touches and track them in a location independent way
     */
    private inner class LockTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Returning false leaves the touch to the toggle's normal handling; this only marks
            // the next checked change as user driven.
            isFromTouch = true
            return false
        }
    }

    /**
     * Custom broadcast receiver that is used to listen for LoginService state changes.
     */
    inner class ActivationBroadcastReceiver(private val activityManager: ActivityManager) : BroadcastReceiver() {
        val activity = this@FullscreenLauncherActivity
        /**
         * These names and keys are per-instance values on the receiver; the companion holds the
         * same SERVICE_STATE_CHANGE string that the filter uses.
         */
        val SERVICE_STATE_CHANGE =
                "com.jaltatia.endpoint.SERVICE_STATE_CHANGE"
        val FROM_ACTION = "from-action"
        /**
         * Constant defining the Intent extras key used to specify the service type.
         */
        val KEY_SERVICE_TYPE_EXTRA = "serviceType"
        /**
         * Constant defining the Intent extras key used to specify the current registration status.
         */
        val KEY_SERVICE_STATUS_EXTRA = "status"
        /**
         * Constant defining the Intent extras key used to specify the reason of the service
         * registration failure.
         */
        val KEY_SERVICE_REASON_EXTRA = "reason"
        /**
         * Constant defining the Intent extras key used to indicate whether an attempt
         * will be made to restore the service.
         */
        val KEY_SERVICE_RETRY_EXTRA = "retry"
        /**
         * Status value of a successful registration.
         */
        val SUCCESS_STATUS = "SUCCESS"

        override fun onReceive(context: Context, intent: Intent) {
            // only handle broadcasts if this app is in the pinned apps list
            val pinApp = Utils.getVantageParamValue(context, "PinApp")
            if (TextUtils.isEmpty(pinApp)) {
                Log.e(TAG, "ActivationBroadcastReceiver: PIN_APP is empty/missing")
                return
            } else {
                val list = Arrays.asList(*pinApp!!.split(",".toRegex()).toTypedArray())
                if (!list.contains(context.packageName)) {
                    Log.e(TAG,
                            context.packageName + " is not in the pinned apps list:" + list.toString())
                    return
                }
            }
            val action = intent.action
            if (LOGIN_STATE_CHANGED == action) {
                // A missing loginstate extra gives -1, which still goes through
                // handleRegistrationState.
                val loginState = intent.getIntExtra("loginstate", -1)
                Log.v(TAG,
                        "ActivationBroadcastReceiver: received LOGIN_STATE_CHANGED " + LoginState().getState(
                                loginState))
                handleRegistrationState(loginState)
            } else if (Intent.ACTION_USER_PRESENT == action) { // clear quick lock when user presents password/pin/swipe
                Log.d(TAG, "ActivationBroadcastReceiver clearing quick lock")
                // Any user unlock clears the quick lock and tells quick-lock listeners to finish.
                Utils.getQuickLockSharedPreferences(applicationContext).edit().putBoolean(
                        "is-quick-locked",
                        false).apply()
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.jaltatia.endpoint.avayakiosk.action.QUICK_LOCK_FINISH"))

                // A registered user is re-pinned and shown the initial screen. When lock task is
                // not permitted, or is already active, runDefaultPinApp handles the unlock
                // instead.
                if (mPolicyManager.isLockTaskPermitted(packageName) && mActivityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    Log.d(TAG,
                            "ActivationBroadcastReceiver: ACTION_USER_PRESENT mRegistrationState=$registrationState")
                    if (registrationState == LoginState.REGISTERED_ACTIVE) {
                        mActivityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                        try {
                            safeStartLockTask()
                            lock.isChecked = true
                            lock.isEnabled = true
                            Utils.handleInitialScreen(this@FullscreenLauncherActivity)
                        } catch (e: IllegalStateException) {
                            Log.e(TAG, "IllegalStateException: failed to lock task")
                        }
                    }
                } else {
                    Utils.runDefaultPinApp(context)
                }
            } else if (SERVICE_STATE_CHANGE == action) {
                val serviceType = intent.getStringExtra(KEY_SERVICE_TYPE_EXTRA)
                val status = intent.getStringExtra(KEY_SERVICE_STATUS_EXTRA)
                val reason = intent.getStringExtra(KEY_SERVICE_REASON_EXTRA)
                val retry = intent.getBooleanExtra(KEY_SERVICE_RETRY_EXTRA, false)
                Log.i(TAG,
                        "ActivationBroadcastReceiver: Received REGISTRATION_STATE_CHANGE:serviceType=" + serviceType + ":status=" + status + ":reason=" + reason + ":retry=" + retry)
                // Only a SUCCESS status relaunches the launcher. The FROM_ACTION extra marks the
                // launch so onWindowFocusChanged treats it as a lock trigger.
                if (SUCCESS_STATUS != status) {
                    Log.e(TAG, "ActivationBroadcastReceiver: registration failed")
                } else {
                    Log.v(TAG,
                            "ActivationBroadcastReceiver: starting FullScreenLauncherActivity activity")
                    val launcherIntent = Intent(context, FullscreenLauncherActivity::class.java)
                    launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launcherIntent.putExtra(FROM_ACTION,
                            SERVICE_STATE_CHANGE)
                    // The launch is handed to StartWhenUnlockedThread instead of being started
                    // here directly.
                    StartWhenUnlockedThread(this, context, launcherIntent).start()
                }
            } else {
                // Any other action reaching here, including LOGIN_STATE_CHANGED_OLD from the
                // registered filter, is only logged.
                Log.d(TAG, "intent action is " + intent.action)
            }
        }
    }

    /**
     * Marks accessibility clicks on the lock button as user initiated.
     */
    private inner class LockAccessibilityDelegate : View.AccessibilityDelegate() {
        override fun performAccessibilityAction(host: View, action: Int, args: Bundle): Boolean {
            Log.d(TAG,
                    "performAccessibilityAction" + AccessibilityNodeInfo.AccessibilityAction(action,
                            "KioskDelegated"))
            // Treats an accessibility click like a touch, so accessibility users get the same
            // unpin password dialog.
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.id) {
                isFromTouch = true
            }
            return super.performAccessibilityAction(host, action, args)
        }
    }

    /**
     * A class to listen for call state change events
     */
    class MyPhoneStateListener(ctx: Context) : PhoneStateListener() {
        /**
         * The context is held weakly, so this static listener does nothing once the context has
         * been collected.
         */
        val contextRef: WeakReference<Context>

        var oldState = TelephonyManager.CALL_STATE_IDLE

        var activityManager: ActivityManager = ctx.getSystemService(ActivityManager::class.java)

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            Log.d(TAG,
                    "call state changed:" + when (state) {
                        TelephonyManager.CALL_STATE_IDLE -> "IDLE"
                        TelephonyManager.CALL_STATE_RINGING -> "RINGING"
                        else -> "OFFHOOK"
                    })
            val ctx = contextRef.get()
            if (ctx != null) {
                val isQuickLocked =
                        Utils.getQuickLockSharedPreferences(ctx).getBoolean(
                                "is-quick-locked",
                                false)
                when (state) {
                    // When a call ends while quick locked, the lock-pressed flag is reset and the
                    // launcher is brought back in front of the call screen.
                    TelephonyManager.CALL_STATE_IDLE -> if (isQuickLocked) {
                        Utils.getQuickLockSharedPreferences(ctx).edit().putBoolean(
                                "is-lock-pressed",
                                false).apply()
                        ctx.startActivity(
                                Intent(ctx, FullscreenLauncherActivity::class.java).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK))
                        activityManager.appTasks[0].moveToFront()
                    }
                    // Only an IDLE to OFFHOOK change counts here. For example, IDLE to RINGING to
                    // OFFHOOK is skipped at OFFHOOK because oldState is RINGING, and only the
                    // return to IDLE relaunches the launcher.
                    TelephonyManager.CALL_STATE_OFFHOOK -> if (isQuickLocked && oldState == TelephonyManager.CALL_STATE_IDLE) {
                        Utils.getQuickLockSharedPreferences(ctx).edit().putBoolean(
                                "is-lock-pressed",
                                false).apply()
                        ctx.startActivity(Intent(ctx, FullscreenLauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        activityManager.appTasks[0].moveToFront()
                    }
                }
            }
            // Updated on every event, including when the context is gone, so transitions stay
            // correct for later calls.
            oldState = state
        }

        init {
            contextRef = WeakReference(ctx)
        }
    }

    /**
     * Clears the quick lock flag after the package has been replaced.
     */
    private var mPackageUpgradedReceiver: BroadcastReceiver? = null

    /**
     * Companion Object
     */
    companion object {
        const val LOGIN_STATE_CHANGED = "com.jaltatia.endpoint.action.LOGIN_STATE_CHANGED"
        const val LOGIN_STATE_CHANGED_OLD = "android.intent.action.LOGIN_STATE_CHANGED"
        /**
         * Process-wide flags: they outlive activity instances, so registrations happen once per
         * process.
         */
        var isMediaButtonReceiverRegistered = false
        private var sIsRegisteredWithWatchdog = false
        const val SETTINGS_PREFS = "settings"
        private const val TAG = "FullScreenActivity"

        val BRIO_LOGIN_SERVICE_COMPONENT = ComponentName("com.jaltatia.endpoint.login",
                "com.jaltatia.endpoint.login.service.BrioLoginService")

        /**
         * Shared by every instance and written only by handleRegistrationState; the setter is
         * private to the companion.
         */
        private var firstTime = true

        var registrationState = 0
            private set
        /**
         * Held statically so onCreate can unsubscribe the previous listener when the activity is
         * recreated.
         */
        var PHONE_STATE_LISTENER: MyPhoneStateListener? = null
        const val SERVICE_STATE_CHANGE =
                "com.jaltatia.endpoint.SERVICE_STATE_CHANGE"

        /**
         * Briefly enables the fake launcher so that starting HOME opens the launcher chooser.
         */
        fun resetPreferredLauncherAndOpenChooser(context: Context) {
            val packageManager = context.packageManager
            val componentName = ComponentName(context, FakeLauncherActivity::class.java)
            // DONT_KILL_APP keeps this process alive while the component state changes. The fake
            // launcher is enabled only around the HOME start and is then set back to its manifest
            // default.
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)
            val selector = Intent(Intent.ACTION_MAIN)
            selector.addCategory(Intent.CATEGORY_HOME)
            selector.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(selector)

            // restore the fake launcher's default enabled state
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP)
        }
    }
}
