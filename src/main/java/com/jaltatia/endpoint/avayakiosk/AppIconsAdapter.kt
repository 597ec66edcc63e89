/*
 * Turns a comma-separated pinned-app setting into the launcher tiles shown by this adapter, and
 * rebuilds them when that setting changes. The constructor reads the setting, registers a content
 * observer and runs setup. setup fills three lists: configured package names, resolved
 * ApplicationInfo entries, and the AppData tiles that getCount and getView read. When the observed
 * value changes, the observer clears the lists, runs setup again and redraws only if the package
 * list differs. If quick lock was active and has been removed from the setting, it also sends the
 * user back to the lock screen.
 */
package com.jaltatia.endpoint.avayakiosk

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import java.util.Objects

class AppIconsAdapter(context: FullscreenLauncherActivity) : BaseAdapter() {
    private val mContext: Context = context

    /**
     * Handler() binds to the looper of the constructing thread, so observer callbacks run on that
     * thread, and that thread must have a looper.
     */
    private val mHandler: Handler = Handler()

    /**
     * Entries from the setting, minus this app's own package and the login and upgrade packages;
     * duplicates and empty entries are kept here.
     */
    private val mConfiguredPinnedApps = ArrayList<String>()
    /**
     * Filled alongside the tiles and read only by onChange for change detection; the login package
     * can appear twice, once for lock and once for logout.
     */
    private val mActualPinnedApps = ArrayList<ApplicationInfo?>()

    /**
     * Tiles in display order: lock, quick lock, logout, then configured apps in setting order; the
     * list index is both the adapter position and the item id.
     */
    private val mActualPinnedAppsData = ArrayList<AppData>()

    private val mPackageManager: PackageManager

    /**
     * Set only when a lock tile is built; onChange does not clear it, so it can keep a value from
     * an earlier setup.
     */
    private var mLockAppData: AppData? = null

    private val mPinnedAppObserver: ContentObserver

    /**
     * Starts as the device's secure-lock state; setup replaces it only when the login package is
     * pinned and found.
     */
    private var mEnableLock: Boolean = true

    /**
     * One tile: label, icon (may be null when no drawable was loaded), and the intent fired on
     * click.
     */
    class AppData(val name: CharSequence, val icon: Drawable?, val launchIntent: Intent)

    init {
        mPackageManager = mContext.packageManager

        val vantageAppsValue: String? = Utils.getVantageParamValue(mContext, "PinApp")

        mPinnedAppObserver = PinAppContentObserver()
        Utils.registerObserver(mContext, mPinnedAppObserver)
        /**
         * Set before setup so that setup's EnablePhoneLock value, when read, takes precedence; the
         * !! throws if no KeyguardManager is returned.
         */
        mEnableLock = mContext.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure
        setup(mContext, vantageAppsValue)
    }

    private inner class PinAppContentObserver : ContentObserver(mHandler) {
        override fun onChange(selfChange: Boolean) {
            // Forwarded with Uri.EMPTY, which does not end in "PinApp", so this variant always
            // returns at the check below.
            onChange(selfChange, Uri.EMPTY)
        }

        override fun onChange(selfChange: Boolean, uri: Uri) {
            Log.d(TAG, String.format("on Change %1\$b %2\$s", selfChange, uri))

            val uriStr = uri.toString()

            // The observer may fire for other settings; only the PinApp key triggers a rebuild.
            if (!uriStr.endsWith("PinApp")) {
                return
            }

            // Snapshot before the lists are cleared, because setup rebuilds them in place.
            val previousPackages = ArrayList(mActualPinnedApps)
            // Separate copy because retainAll below mutates the list it is called on.
            val newPackages = ArrayList(previousPackages)

            mConfiguredPinnedApps.clear()
            mActualPinnedApps.clear()
            mActualPinnedAppsData.clear()

            setup(
                mContext,
                Utils.getVantageParamValue(mContext, "PinApp")
            )

            // retainAll returns false when it removed nothing, so equal size plus false is treated
            // as "no change". Example: old [A, B], new [B, A] gives size 2 and nothing removed, so
            // no redraw happens even though the tile order differs.
            if (newPackages.size == mActualPinnedApps.size && !newPackages.retainAll(
                    mActualPinnedApps
                )
            ) {
                Log.d(TAG, "onChange no change in kiosk apps returning")
                return
            }

            notifyDataSetChanged()

            val prefs: SharedPreferences = Utils.getQuickLockSharedPreferences(mContext)
            // Quick lock is recorded as active, but the quick-lock entry is no longer in the
            // rebuilt configuration.
            if (prefs.getBoolean(Constants.IS_QUICK_LOCKED, false) && !mConfiguredPinnedApps.contains(
                    AVAYAKIOSK_QUICKLOCK))
            {
                // Uses mEnableLock as just updated by setup, so this branch depends on
                // EnablePhoneLock when the login package is pinned.
                if (mEnableLock) {
                    Log.d(
                        TAG,
                        "quick lock was removed (but lock still in effect) returning to lock screen"
                    )

                    // Resets the quick-lock flag and drops the stored password before the lock
                    // screen is launched; each edit is a separate apply.
                    Utils.getQuickLockSharedPreferences(mContext)
                        .edit().putBoolean(Constants.IS_QUICK_LOCKED, false).apply()
                    Utils.getQuickLockSharedPreferences(mContext)
                        .edit().remove(Constants.QUICK_PASSWORD).apply()

                    val lockIntent = Intent(Intent.ACTION_MAIN)
                    lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    lockIntent.setComponent(LOCK_COMPONENT)

                    // QuickLockScreenActivity receives the real lock intent plus a LOCK_DELAY
                    // extra of 1000 to act on.
                    val quickLockIntent = Intent(mContext, QuickLockScreenActivity::class.java)
                    quickLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    quickLockIntent.putExtra(LOCK_INTENT, lockIntent)
                    quickLockIntent.putExtra(LOCK_DELAY, 1000)
                    mContext.startActivity(quickLockIntent)
                }
            }
        }
    }

    fun refresh() {
        // Drives the same rebuild path as a real content change, with selfChange set to true.
        mPinnedAppObserver.onChange(true, Uri.withAppendedPath(Utils.CONTENT_URI, Utils.PIN_APP))
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        // Unregistration happens only when the garbage collector finalizes the adapter, so its
        // timing is not predictable.
        Utils.unRegisterObserver(mContext)
    }
    /**
     * Appends to the three lists without clearing them, so callers must empty them first (onChange
     * does). A null setting yields no configured apps.
     */
    private fun setup(context: Context, vantageParamValue: String?) {
            var iconDpi = DisplayMetrics.DENSITY_XXXHIGH
            // Device K155 loads icons at high density; every other device uses xxxhigh.
            if ("K155" == Build.DEVICE) {
                iconDpi = DisplayMetrics.DENSITY_HIGH
            }
            if (vantageParamValue != null) {
                // Trimming applies to the whole string, not to each item. Example: "a, b" splits
                // into "a" and " b", and " b" will not match an installed package.
                val vantagePinnedPackageList = vantageParamValue.trim { it <= ' ' }.split(",").toTypedArray()

                // Define the list of package names to exclude (e.g., com.jaltatia.endpoint.login)
                val packagesToExclude = ArrayList<String>()
                packagesToExclude.add(LOGIN_PACKAGE_NAME) // Always exclude the login package
                packagesToExclude.add("com.jaltatia.endpoint.upgrade") // Always exclude the upgrade package

                for (pack in vantagePinnedPackageList) {
                    // Exclude the context's own package and any package in packagesToExclude
                    if (context.getApplicationInfo().packageName != pack && !packagesToExclude.contains(pack)) {
                        mConfiguredPinnedApps.add(pack)
                    }
                }
                // Define the package for the Lock activity
                val LOCK_PACKAGE = LOGIN_PACKAGE_NAME


                // Checked against the raw list, because the login package was already filtered out
                // of mConfiguredPinnedApps.
                if (vantagePinnedPackageList.contains(LOCK_PACKAGE)) {
                    try {
                        // If this lookup fails, the catch below skips the lock, quick-lock and
                        // logout tiles together.
                        val packageInfo = mPackageManager.getApplicationInfo(LOCK_PACKAGE, 0)
                        val pkgContext =
                            context.createPackageContext(LOCK_PACKAGE, Context.CONTEXT_IGNORE_SECURITY)

                        val vantageLock: String? =
                            Utils.getVantageParamValue(context, Constants.ENABLE_PHONE_LOCK)
                        // Only the exact value "1" enables the lock; any other value, including
                        // null, disables it.
                        mEnableLock = "1" == vantageLock

                        Log.d(
                            TAG,
                            "vantageLock EnablePhoneLock = $vantageLock"
                        )

                        if (mEnableLock) {
                            mActualPinnedApps.add(packageInfo)

                            val activityInfo =
                                mPackageManager.getActivityInfo(LOCK_COMPONENT, PackageManager.GET_META_DATA)
                            val icon = pkgContext.getResources().getDrawableForDensity(
                                activityInfo.icon, iconDpi, pkgContext.getTheme()
                            )
                            val lockIntent = Intent(Intent.ACTION_MAIN)
                            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            lockIntent.setComponent(LOCK_COMPONENT)

                            // The lock tile reopens this launcher activity and carries the real
                            // lock intent as an extra instead of starting LockActivity directly.
                            val quickLockIntent = Intent(context, FullscreenLauncherActivity::class.java)
                            quickLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            quickLockIntent.putExtra(LOCK_INTENT, lockIntent)

                            mLockAppData = AppData(activityInfo.loadLabel(mPackageManager), icon, quickLockIntent)
                            mActualPinnedAppsData.add(mLockAppData!!)

                            // The quick-lock entry also stays in mConfiguredPinnedApps, so the
                            // loop below looks it up as a package name as well.
                            if (mConfiguredPinnedApps.contains(AVAYAKIOSK_QUICKLOCK)) {
                                val qlActivityInfo =
                                    mPackageManager.getActivityInfo(QUICK_LOCK_COMPONENT, PackageManager.GET_META_DATA)
                                val qlIcon = mContext.getDrawable(R.mipmap.ic_launcher)
                                val qlIntent = Intent(mContext, QuickLockScreenActivity::class.java)
                                val qlAppData = AppData(
                                    qlActivityInfo.loadLabel(mPackageManager),
                                    qlIcon,
                                    qlIntent
                                )
                                mActualPinnedAppsData.add(qlAppData)
                            }
                        }

                        // The logout tile does not depend on mEnableLock; it is added whenever the
                        // login package has an activity ending in LogoutActivity, and break keeps
                        // it to one tile.
                        val pi = mPackageManager.getPackageInfo(LOCK_PACKAGE, PackageManager.GET_ACTIVITIES)
                        val activities = pi?.activities
                        if (activities != null) {
                            for (ai in activities) {
                                if (ai.name.endsWith(LOGOUT_ACTIVITY)) {
                                    // this package has logout activity, add it
                                    mActualPinnedApps.add(packageInfo)

                                    val logoutActivityInfo =
                                        mPackageManager.getActivityInfo(LOGOUT_COMPONENT, PackageManager.GET_META_DATA)
                                    val logoutIcon = pkgContext.getResources().getDrawableForDensity(
                                        logoutActivityInfo.icon, iconDpi,
                                        pkgContext.getTheme()
                                    )
                                    val logoutIntent = Intent(Intent.ACTION_MAIN)
                                    logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                    logoutIntent.setComponent(LOGOUT_COMPONENT)

                                    val logoutAppData =
                                        AppData(
                                            logoutActivityInfo.loadLabel(mPackageManager),
                                            logoutIcon,
                                            logoutIntent
                                        )
                                    mActualPinnedAppsData.add(logoutAppData)
                                    break
                                }
                            }
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e(TAG, "package lock or logout not found", e)
                    }
                }
            }

            Log.d(
                TAG,
                "configured pinned applications are:$mConfiguredPinnedApps"
            )
            for (packageName in mConfiguredPinnedApps) {
                // Skips empty entries (for example from "a,,b") and the system UI package.
                if (!TextUtils.isEmpty(packageName) && SYSTEM_UI_PACKAGE_NAME != packageName) {
                    if (!isPackageExisted(packageName)) {
                        continue
                    }
                    try {
                        val packageInfo = mPackageManager.getApplicationInfo(packageName, 0)
                        // Added before the launch-intent check, so a package with no launcher
                        // intent still counts toward change detection but gets no tile.
                        mActualPinnedApps.add(packageInfo)

                        val pkgContext =
                            context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY)
                        // Uses the application icon, not the launcher activity's icon.
                        val icon = pkgContext.getResources().getDrawableForDensity(
                            packageInfo.icon, iconDpi, pkgContext.getTheme()
                        )

                        val launchIntent = mPackageManager.getLaunchIntentForPackage(packageName)
                        if (launchIntent != null) {
                            val data =
                                AppData(mPackageManager.getApplicationLabel(packageInfo), icon, launchIntent)
                            mActualPinnedAppsData.add(data)
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e(TAG, "package $packageName not found", e)
                    }
                }
            }
    }

    /**
     * Linear scan over all installed applications, repeated for each configured package.
     */
    fun isPackageExisted(targetPackage: String): Boolean {
        val packageList = mPackageManager.getInstalledApplications(0)
        for (packageInfo in packageList) {
            if (packageInfo.packageName == targetPackage) return true
        }
        return false
    }

    override fun getCount(): Int {
        return mActualPinnedAppsData.size
    }

    override fun getItem(position: Int): Any {
        return mActualPinnedAppsData.get(position)
    }

    /**
     * The id equals the position, so ids are not stable when the list is rebuilt.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val appData = mActualPinnedAppsData.get(position)

        var convertView = convertView
        // Reuses recycled views and inflates a new app_icon layout only when none is supplied.
        if (convertView == null) {
            convertView = Objects.requireNonNull(mContext.getSystemService(LayoutInflater::class.java))
                .inflate(R.layout.app_icon, null)
        }

        val label = convertView!!.findViewById<TextView>(R.id.label)
        label.setText(appData.name)

        val icon = convertView.findViewById<ImageView>(R.id.icon)
        icon.setImageDrawable(appData.icon)

        // The listener is replaced on every bind so a recycled view never launches its previous
        // tile.
        convertView.setOnClickListener(
            View.OnClickListener { v: View? -> startTargetActivity(appData, v!!) })

        return convertView
    }

    private fun startTargetActivity(appData: AppData, view: View) {
        // Starts the activity through the clicked view's context rather than mContext.
        view.getContext().startActivity(appData.launchIntent)
    }

    companion object {
        /**
         * Matched against configured entries to add the quick-lock tile, and checked in onChange
         * to detect its removal.
         */
        const val AVAYAKIOSK_QUICKLOCK = "com.jaltatia.endpoint.avayakiosk.quicklock"
        const val LOCK_INTENT = "com.jaltatia.endpoint.avayakiosk.action.LOCK_INTENT"
        const val LOCK_DELAY = "lock-delay"
        private const val TAG = "AppIconsAdapter"
        private const val LOGIN_PACKAGE_NAME = "com.jaltatia.endpoint.login"
        val LOCK_COMPONENT = ComponentName(
            LOGIN_PACKAGE_NAME, LOGIN_PACKAGE_NAME + ".LockActivity"
        )
        /**
         * Built from QuickLockScreenActivity's own package and class name, so it follows that
         * class.
         */
        private val QUICK_LOCK_COMPONENT = ComponentName(
            QuickLockScreenActivity::class.java.getPackage().name,
            QuickLockScreenActivity::class.java.getName()
        )
        private val LOGOUT_COMPONENT = ComponentName(
            LOGIN_PACKAGE_NAME, LOGIN_PACKAGE_NAME + ".LogoutActivity"
        )
        private const val LOGOUT_ACTIVITY = "LogoutActivity"
        private const val SYSTEM_UI_PACKAGE_NAME = "com.android.systemui"
    }
}
