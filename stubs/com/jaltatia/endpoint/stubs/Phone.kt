// Stand-in for the desk phone around the kiosk: puts the phone's other programs in place under
// Robolectric (configuration provider rows, installed apps, the login app and its service, the CP
// configuration server, lock task permission), as a settings file describes them.
package com.jaltatia.endpoint.stubs

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import android.widget.ToggleButton
import com.jaltatia.endpoint.avayakiosk.FullscreenLauncherActivity
import com.jaltatia.endpoint.avayakiosk.R
import com.jaltatia.endpoint.avayakiosk.Utils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAppTask
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.Properties

class Phone(settings: Properties) : Closeable {
    private val app = RuntimeEnvironment.getApplication()
    lateinit var kiosk: ActivityController<FullscreenLauncherActivity>
    private val loginService = BrioLoginServiceBinder(settings.getProperty("login.state", "0").toInt())
    private val cpServer = settings.getProperty("cp.config")?.let {
        CpConfigServer(File(it))
    }

    init {
        Robolectric.setupContentProvider(ConfigurationProvider::class.java, Utils.CONTENT_URI.authority)
        for (key in settings.stringPropertyNames().sorted()) {
            val value = settings.getProperty(key)
            when {
                key.startsWith("config.") -> setConfig(key.removePrefix("config."), value)
                key.startsWith("app.") -> install(key.removePrefix("app."), value)
            }
        }
        val loginActivities = listOfNotNull(settings.getProperty("login.lock")?.let { "LockActivity" to it },
            settings.getProperty("login.logout")?.let { "LogoutActivity" to it })
        install(LOGIN_PACKAGE, "Login", *loginActivities.toTypedArray())
        shadowOf(app).setComponentNameAndServiceForBindService(
            FullscreenLauncherActivity.BRIO_LOGIN_SERVICE_COMPONENT, loginService)
        if (settings.getProperty("locktask.permitted", "true").toBoolean()) {
            val dpm = app.getSystemService(DevicePolicyManager::class.java)
            val owner = ComponentName("com.jaltatia.endpoint.admin", "com.jaltatia.endpoint.admin.DeviceOwner")
            shadowOf(dpm).setDeviceOwner(owner)
            dpm.setLockTaskPackages(owner, arrayOf(app.packageName))
        }
    }

    /** Sets a row of the configuration provider, as the phone's configuration service does. */
    fun setConfig(name: String, value: String) {
        app.contentResolver.insert(Utils.CONTENT_URI,
            ContentValues().apply { put("name", name); put("current_value", value) })
    }

    /** Installs an app with a launcher activity, and further activities given as (class name, label). */
    fun install(packageName: String, label: String, vararg activities: Pair<String, String>) {
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            icon = android.R.drawable.sym_def_app_icon
        }
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = appInfo
            this.activities = activities.map { (name, activityLabel) ->
                ActivityInfo().apply {
                    this.packageName = packageName
                    this.name = "$packageName.$name"
                    nonLocalizedLabel = activityLabel
                    icon = android.R.drawable.sym_def_app_icon
                    applicationInfo = appInfo
                }
            }.toTypedArray()
        })
        val main = ComponentName(packageName, "$packageName.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Starts the kiosk with the HOME intent and gives its window the focus, as the phone does at boot. */
    fun boot(): FullscreenLauncherActivity {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        kiosk = Robolectric.buildActivity(FullscreenLauncherActivity::class.java, home).setup().windowFocusChanged(true)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(ShadowAppTask.newInstance()))
        settle()
        return kiosk.get()
    }

    /** Brings an intent started for the (singleTask) kiosk to it, and the kiosk's window to front. */
    fun deliver(intent: Intent) {
        kiosk.newIntent(intent).windowFocusChanged(false).windowFocusChanged(true)
        settle()
    }

    override fun close() {
        cpServer?.close()
    }

    companion object {
        const val LOGIN_PACKAGE = "com.jaltatia.endpoint.login"

        fun settings(file: String) = Properties().apply { File(file).reader().use { load(it) } }

        /** The home screen's tiles, as the user sees them. */
        fun tiles(activity: FullscreenLauncherActivity): List<View> {
            val grid = activity.findViewById<GridView>(R.id.gridview)
            return (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
        }

        fun label(tile: View) = tile.findViewById<TextView>(R.id.label).text.toString()

        /** The user's finger on the lock toggle. */
        fun touchLock(activity: FullscreenLauncherActivity) {
            val lock = activity.findViewById<ToggleButton>(R.id.lock)
            val now = SystemClock.uptimeMillis()
            // A real tap sends ACTION_DOWN then ACTION_UP, and the UP fires the click; here no UP
            // is sent and the click is called directly.
            lock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            lock.performClick()
        }

        /** Lets the phone run what is due in the next [millis] ms on the main thread. */
        fun settle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
