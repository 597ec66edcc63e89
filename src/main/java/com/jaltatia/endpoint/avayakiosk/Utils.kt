/*
 * Gathers helpers for the kiosk launcher: reading parameters from the configuration content
 * provider, fetching the raw configuration text over a local Unix socket, and choosing which
 * activity or app to start. Socket access goes through handleSocket. It sends an XML request ended
 * by a NUL character, reads a Content-Length header line and then that many characters.
 * checkAdminPassword and getDefaultPinAppPackage scan the returned text line by line with the two
 * SET patterns. handleInitialScreen ties these together: a configured default pin app wins, and
 * otherwise provider parameters and the launcher's registration state choose the target passed to
 * launchNextActivity. The only shared mutable state is the weak observer reference used by
 * registerObserver and unRegisterObserver.
 */
package com.jaltatia.endpoint.avayakiosk

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Rect
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.TouchDelegate
import android.view.View

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringReader
import java.lang.ref.WeakReference
import java.net.NetworkInterface
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.regex.Pattern

import javax.crypto.Mac

object Utils {
    const val TAG = "Utils"

    // Weak reference to the currently registered content observer
    var sObserverRef: WeakReference<ContentObserver>? = null
    /**
     * Path of the filesystem-namespace Unix socket that handleSocket connects to on each call.
     */
    private const val CONFIG_SOCKET = "/data/vendor/cp/config_sock"
    /**
     * Selects the request processConnection writes: CONFIG sends CONFIG_REQUEST_STRING, and
     * CREDENTIALS sends the credentials request.
     */
    private enum class ACTION {
        CONFIG, CREDENTIALS
    }

    /**
     * Request bodies are sent verbatim, and processConnection appends a NUL character after them.
     */
    const val CONFIG_REQUEST_STRING: String = "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetConfigFileRequest xmlns=\"http://xml.jaltatia.com/endpointAPI\"></GetConfigFileRequest>"
    const val CREDENTIALS_REQUEST_STRING: String = "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetCredentialsFileRequest xmlns=\"http://xml.jaltatia.com/endpointAPI\"></GetCredentialsFileRequest>"
    /**
     * The reply's first line must have the form Content-Length:<n>, with this exact header name
     * before the colon.
     */
    const val CONTENT_LENGTH: String = "Content-Length"
    /* Config Settings for DB access */
    val CONTENT_URI: Uri = Uri.parse("content://com.jaltatia.endpoint.providers.configuration/spark")

    const val PIN_APP = "PinApp"
    const val LOGGED_IN_USER = "SipUserDisplayname"

    /*
     * Register a content observer on the configuration content provider
     * @param context Context
     * @param observer the instance used for regsitering as the content observer
     */
    fun registerObserver(context: Context, observer: ContentObserver?) {
        // Dropping the previous observer first keeps at most one observer registered through this
        // object at a time.
        unRegisterObserver(context)

        // Only a weak reference is kept, so this object does not keep the observer alive. If the
        // observer has already been collected, unRegisterObserver can no longer reach it to
        // unregister it.
        sObserverRef = WeakReference(observer)

        // notifyForDescendants is true, so changes to URIs below the spark path also reach the
        // observer.
        context.contentResolver.registerContentObserver(CONTENT_URI, true, observer)
    }

    /*
     * Unregsiter any content observer if previously we had registered one.
     * @param context Context
     */
    fun unRegisterObserver(context: Context) {
        // if a reference exists notify resolver
        if (sObserverRef != null) {
            // The reference is not cleared after unregistering, so a later call finds the same
            // observer again.
            if (this.sObserverRef!!.get() != null) {
                context.contentResolver.unregisterContentObserver(this.sObserverRef!!.get())
            }
        }
    }

    /**
     * Looks up the provider row whose name column equals name and returns its current_value. It
     * returns null when the query throws or returns no cursor, when no row matches, when
     * moveToFirst fails, or when the column is absent. The cursor is closed on each of those
     * exits.
     */
    @JvmStatic
    fun getVantageParamValue(context: Context, name: String?): String? {
        val returnVal: String?
        val project = arrayOf("current_value")
        var resp: Cursor?
        try {
            resp = context.contentResolver.query(CONTENT_URI, project, "name=?", arrayOf(name), null)
        } catch (e: Exception) {
            resp = null
            Log.e(TAG,"getVantageParamValue: exception thrown in resolver.query()")
        }

        if (resp == null) {
            Log.w(TAG,"getVantageParamValue: query failed")
            return null
        }
        if (resp.count < 1) {
            Log.e(TAG,"getVantageParamValue: parameter does not exist in database.")
            resp.close()
            return null
        } else if (resp.count > 1) {
            // With duplicate names, only the first row is read.
            Log.w(TAG,"getVantageParamValue: multiple entries found")
        }
        if (!resp.moveToFirst()) {
            Log.w(TAG,"unable to get data for ${name} parameter")
            resp.close()
            return null
        }
        val colIndex = resp.getColumnIndex("current_value")
        if (-1 == colIndex) {
            Log.w(TAG,"No value exists for $name")
            resp.close()
            return null
        }
        returnVal = resp.getString(colIndex)
        Log.d(TAG,"Current value of $name is $returnVal")
        resp.close()
        return returnVal
    }

    fun decryptParameter(base64EncryptedString: String?): String {
        /** Retrieve the seed from file /data/cp/seed */
        val file = File("/data/cp/seed")
        try {
            val r = FileReader(file)
            val temp = ByteArray(file.length().toInt())
            var i: Int
            var j = 0
            while (r.read().also { i = it } != -1) {
                temp[j] = i.toByte()
                j++
            }

            if (j != file.length().toInt() - 1) {
                Log.e(TAG, "could not read till end of file")
                r.close()
                return ""
            }
            r.close()
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "seed file was not found")
            return ""
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
        try {
            Mac.getInstance("HmacSHA256")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        getMacAddr()

        return ""
    }

    /**
     * Returns the hardware address of the first non-loopback interface that has one, in
     * enumeration order, as hex bytes joined by colons. An exception, or no such interface, gives
     * an empty string.
     */
    fun getMacAddr(): String {
        try {
            val all: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (nif.getName().equals("lo", ignoreCase = true)) continue

                val macBytes: ByteArray = nif.getHardwareAddress() ?: continue

                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Bytes are masked to 0..255 and not zero-padded, so bytes 0x0A and 0x1B
                    // become "a:1b".
                    val st = Integer.toHexString(b.toInt() and 0xFF) + ":"
                    res1.append(st)
                }

                if (res1.length > 0) {
                    // Removes the colon left after the last byte.
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        return ""
    }

    /**
     * Returns QuickLockSharedPreferences
     *
     * @param context quick lock screen activity context
     *
     * @return QuickLockSharedPreferences
     */

    fun getQuickLockSharedPreferences(context: Context): SharedPreferences {
        // Opens the app-private preferences file named quicklock.
        return context.getSharedPreferences("quicklock", Context.MODE_PRIVATE)
    }


    /**
     * Decides what follows the lock screen, either the phone app named by ActiveCsdkBasedPhoneApp
     * or FullscreenLauncherActivity.
     */
    fun launchNextActivity(context: Context, initialScreen: String?) {
        val isInitialScreenHome = "HOMESCREEN" == initialScreen
        val activeCsdkBasedPhoneApp = Utils.getVantageParamValue(context, "ActiveCsdkBasedPhoneApp")
        // A QuickLockScreenActivity caller is finished before the next activity starts.
        if (context is QuickLockScreenActivity) {
            context.finish()
        }
        // HOMESCREEN, or a null or empty phone app parameter, goes to the launcher. Any other
        // value, including PHONE or whatever AdminInitialScreen holds, tries the phone app
        // package.
        if (isInitialScreenHome || TextUtils.isEmpty(activeCsdkBasedPhoneApp)) {
            Log.d(TAG, "launchNextActivity: launching QuickLockScreenActivity")
            context.startActivity(Intent(context, FullscreenLauncherActivity::class.java))
        } else {
            val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(activeCsdkBasedPhoneApp)
            if (launchIntent != null) {
                Log.d(TAG, "launchNextActivity: launching phone app:$activeCsdkBasedPhoneApp")
                context.startActivity(launchIntent)
            } else {
                Log.d(TAG, "launchNextActivity: launching QuickLockScreenActivity")
                context.startActivity(Intent(context, FullscreenLauncherActivity::class.java))
            }
        }
    }

    fun handleInitialScreen(context: Context) {
        Log.d(TAG, "handleInitialScreen()")
        // A configured default pin app overrides every other initial-screen setting.
        // runDefaultPinApp reads the configuration again, so this path makes two socket round
        // trips.
        val defaultPinApp = getDefaultPinAppPackage()
        if (defaultPinApp.isNotEmpty()) {
            runDefaultPinApp(context)
            return
        }
        // A missing InitialScreen parameter is treated as ADMIN.
        var initialFirstScreen =getVantageParamValue(context, "InitialScreen")
            ?: "ADMIN"
        // Unless the registration state is REGISTERED_ACTIVE, start on the home screen
        if (FullscreenLauncherActivity.registrationState != LoginState.REGISTERED_ACTIVE) {
            initialFirstScreen = "HOMESCREEN"
        }

        // Example: InitialScreen ADMIN, AdminInitialScreen PHONE and state REGISTERED_ACTIVE lead
        // to launchNextActivity with PHONE, which starts the phone app if it has a launch intent.
        // An unrecognised InitialScreen value goes home.
        when (initialFirstScreen) {
            "PHONE" -> launchNextActivity(context, initialFirstScreen)
            "HOMESCREEN" -> launchNextActivity(context, initialFirstScreen)
            "ADMIN" -> {
                // The admin value is passed on unchecked, and only HOMESCREEN selects the launcher
                // here.
                val initialAdminScreen: String? = getVantageParamValue(context, "AdminInitialScreen")
                launchNextActivity(context, initialAdminScreen)
            }
            else -> launchNextActivity(context, "HOMESCREEN")
        }
    }

    /**
     * Starts the launch activity of the configured default pin app. An empty package or a missing
     * launch intent starts nothing.
     */
    fun runDefaultPinApp(context: Context) {
        val defaultPinApp = getDefaultPinAppPackage()
        Log.d(TAG, "Default pin app : $defaultPinApp")
        val isShowIntent = defaultPinApp.isNotEmpty()
        val manager = context.packageManager
        if (manager != null) {
            val launchIntent = manager.getLaunchIntentForPackage(defaultPinApp)
            if (launchIntent != null) {
                context.startActivity(launchIntent)
            }
        }
    }

    /**
     * Opens one connection per call and exchanges a single request and reply through
     * processConnection. An IOException while connecting or reading gives an empty string. A null
     * reply also becomes empty, so callers see failure and an empty configuration alike.
     */
    private fun handleSocket(action: ACTION): String {
        var config: String?
        val socket = LocalSocket()
        var writer: BufferedWriter? = null
        var reader: BufferedReader? = null
        try {
            socket.connect(LocalSocketAddress(CONFIG_SOCKET, LocalSocketAddress.Namespace.FILESYSTEM))
            // The request is encoded as UTF-8, while the reader decodes with the platform default
            // charset.
            writer = BufferedWriter(OutputStreamWriter(socket.outputStream, "UTF8"))
            reader = BufferedReader(InputStreamReader(socket.inputStream))
            config = processConnection(action, writer, reader)
            try {
                writer.close()
                reader.close()
                socket.close()
            } catch (ignore: IOException) { }
        } catch (ioe: IOException) {
            Log.w(TAG, "Failed reading from socket: {} " + ioe.message)
            config = ""
        } finally {
            // do best effort to close and only swallow exceptions if they raise in the process
            try {
                writer?.close()
            } catch (ioe: IOException) {
                return ""
            }
            try {
                reader?.close()
                socket.close()
            } catch (ioe: IOException) { }
        }
        return config ?: ""
    }

    /**
     * Writes the request and its NUL terminator, flushes, then reads the header line and a body of
     * the announced length.
     */
    private fun processConnection(action: ACTION, writer: BufferedWriter, reader: BufferedReader): String? {
        var config: String? = null

        val msg = if (action == ACTION.CONFIG) {
            CONFIG_REQUEST_STRING
        } else {
            CREDENTIALS_REQUEST_STRING
        }

        writer.append(msg) // write configuration file request
        writer.append("\u0000")
        // Flushing is needed before the blocking readLine, or the buffered request may never reach
        // the server.
        writer.flush()
        Log.d(TAG, "Handshake sent.")

        // parse content length
        val messageLength =
            getMessageLengthFromBufferedReader(reader)
        // A missing or malformed header yields 0, which is handled like an empty message and
        // returns null.
        if (messageLength <= 0) {
            Log.w(TAG, "Received an empty message!")
            return null
        }
        Log.d(TAG, "Message length : {}$messageLength")

        // read configuration
        val buffer = CharArray(messageLength)
        var read = 0
        // A read may return fewer characters than asked for, so the loop repeats. With
        // Content-Length:10, reads of 6 and 4 fill the buffer. If the stream ends after 6, only
        // those 6 are returned. The length counts decoded characters, not bytes.
        while (read < messageLength) {
            val count = reader.read(buffer, read, messageLength - read)
            if (count < 0) break
            read += count
        }
        config = String(buffer, 0, read)
        Log.d(TAG, "Configuration was provided by the Socket Server.")

        return config
    }

    /**
     * Parses the message-length header of the message from the CP
     */
    private fun getMessageLengthFromBufferedReader(bufferedReader: BufferedReader): Int {
        // Example: "Content-Length:42" splits into two parts and gives 42. A second colon gives
        // three parts and 0. The value goes to toInt untrimmed, so "Content-Length: 42" throws
        // NumberFormatException.
        var length: Int
        val contentLength =
            bufferedReader.readLine().split(":".toRegex())
                .toTypedArray()
        length =
            if (contentLength.size == 2 && CONTENT_LENGTH == contentLength[0]) {
                contentLength[1].toInt()
            } else {
                0
            }
        return length
    }

    /**
     * Fetches the configuration over the socket and matches each line against ADMIN_PASS_PATTERN.
     * A PROCPSWD value counts only when no non-empty ADMIN_PASSWORD line exists.
     */
    fun checkAdminPassword(context: Context?, password: String?): Boolean {
        var isMatchingPassword = false
        var matchedLegacyPassword = false
        var adminPasswordPresent = false
        val config = handleSocket(ACTION.CONFIG)
        val br = BufferedReader(StringReader(config))
        var line: String?
        try {
            while (br.readLine().also { line = it } != null) {
                val matcher = ADMIN_PASS_PATTERN.matcher(line)
                if (!matcher.matches()) {
                    continue
                }
                // Only one alternative of the pattern matches, so one of groups 2 and 4 is null.
                // Joining them gives the value: SET ADMIN_PASSWORD "ab cd" gives ab cd, and SET
                // PROCPSWD 1234 gives 1234.
                val adminPassword = (if (matcher.group(2) == null) "" else matcher.group(2)) + if (matcher.group(4) == null) "" else matcher.group(4)
                // Empty values are skipped, so SET ADMIN_PASSWORD "" leaves adminPasswordPresent
                // false.
                if (TextUtils.isEmpty(adminPassword)) {
                    continue
                }
                if ("ADMIN_PASSWORD" == matcher.group(1) ||
                        "ADMIN_PASSWORD" == matcher.group(3)) {
                    adminPasswordPresent = true
                    // Each matching line overwrites the result, so the last ADMIN_PASSWORD line
                    // decides.
                    isMatchingPassword = TextUtils.equals(adminPassword, password)
                } else if (("PROCPSWD" == matcher.group(1)) ||
                        ("PROCPSWD" == matcher.group(3))) {
                    matchedLegacyPassword = TextUtils.equals(adminPassword, password)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Example: with only SET PROCPSWD 1234, the input "1234" passes. Adding SET ADMIN_PASSWORD
        // "abcd" makes only "abcd" pass.
        return isMatchingPassword || !adminPasswordPresent && matchedLegacyPassword
    }

    /**
     * Returns the value of the last non-empty DEFAULT_PIN_APP line. It returns empty when there is
     * none or when the socket exchange fails.
     */
    fun getDefaultPinAppPackage(): String {
        var defaultPinAppPackage = ""
        val pinApp = handleSocket(ACTION.CONFIG)
        val br = BufferedReader(StringReader(pinApp))
        var line: String?
        try {
            while (br.readLine().also { line = it } != null) {
                val matcher = DEFAULT_PIN_APP_PATTERN.matcher(line)
                if (!matcher.matches()) {
                    continue
                }
                val defaultPk = (if (matcher.group(2) == null) "" else matcher.group(2)) + if (matcher.group(4) == null) "" else matcher.group(4)
                if (TextUtils.isEmpty(defaultPk)) {
                    continue
                }
                // The pattern only captures DEFAULT_PIN_APP, so every matching line passes this
                // check.
                if ("DEFAULT_PIN_APP" != matcher.group(1) &&
                        "DEFAULT_PIN_APP" != matcher.group(3)) {
                    continue
                }
                defaultPinAppPackage = defaultPk
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return defaultPinAppPackage
    }

    /**
     * Changes the touchable area of a [view] by increase it by [extraSpace].
     * @param view view.
     * @param extraSpace extra space needed.
     */
    fun changeTouchableAreaOfView(view: View, extraSpace: Int) {
        // The parent must be a View, otherwise the cast throws.
        val parent = view.parent as View
        // Posting defers the work until after layout, when getHitRect reports real bounds in
        // parent coordinates.
        parent.post {
            val rect = Rect()
            view.getHitRect(rect)
            // Example: a hit rect of 0,0,100,40 with extraSpace 10 becomes -10,-10,110,50.
            rect.top -= extraSpace
            rect.bottom += extraSpace
            rect.right += extraSpace
            rect.left -= extraSpace
            // A parent holds a single TouchDelegate, so this replaces any delegate set earlier for
            // another child.
            parent.touchDelegate = TouchDelegate(rect, view)
        }
    }

    /**
     * The quoted form fills groups 1–2 and the unquoted form fills groups 3–4. Because matches()
     * is used, the whole line must match, starting with SET and no leading whitespace.
     */
    val ADMIN_PASS_PATTERN: Pattern =
            Pattern.compile("^SET\\s+(PROCPSWD|ADMIN_PASSWORD)\\s+\"(.*)\"|SET\\s+(PROCPSWD|ADMIN_PASSWORD)\\s+(.*)$")

    /**
     * Same two-form layout as ADMIN_PASS_PATTERN, with DEFAULT_PIN_APP as the only key.
     */
    val DEFAULT_PIN_APP_PATTERN: Pattern =
            Pattern.compile("^SET\\s+(DEFAULT_PIN_APP)\\s+\"(.*)\"|SET\\s+(DEFAULT_PIN_APP)\\s+(.*)$")
}
