/*
 * Starts FullscreenLauncherActivity on two triggers, but only when this app's package name appears
 * in the comma-separated "PinApp" parameter: a service state change broadcast that reports
 * success, or the user unlocking the device while no lock task mode is active. onReceive checks
 * the pin list first, then branches on the intent action, builds a launch intent tagged with the
 * triggering action, and posts it on a Handler inside a DelayedStartActivityRunnable so the start
 * happens after a delay. LoginState separately maps numeric registration states to printable
 * names.
 */
package com.jaltatia.endpoint.avayakiosk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Starts FullscreenLauncherActivity after a successful service registration, or when the user
 * unlocks the device while no lock task mode is active, provided this app is in the pinned apps list.
 */
public class LoginStateReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "LoginStateReceiver";

    public static final String FROM_ACTION = "from-action";

    public static final String SUCCESS_STATUS = "SUCCESS";
    public static final String SERVICE_STATE_CHANGE =
            "com.jaltatia.endpoint.SERVICE_STATE_CHANGE";

    public static final String KEY_SERVICE_TYPE_EXTRA = "serviceType";
    public static final String KEY_SERVICE_STATUS_EXTRA = "status";
    public static final String KEY_SERVICE_REASON_EXTRA = "reason";
    public static final String KEY_SERVICE_RETRY_EXTRA = "retry";
    /**
     * Created lazily on the first onReceive, so it is bound to the looper of the thread that first
     * delivers a broadcast, and every delayed start runs on that thread.
     */
    Handler  mHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG,"intent:"+intent.toString());
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // An empty or missing value stops processing for every action, so nothing is launched
        // until the parameter is set.
        String allowedAPP = Utils.getVantageParamValue(context, "PinApp");

        // check if currentAPP is in the allowed list
        if (TextUtils.isEmpty(allowedAPP)) {
            Log.e(LOG_TAG, "PIN_APP is empty/missing");
            return;
        }

        // Entries are not trimmed, so each must match the package name exactly; with "a,b" the
        // list is ["a","b"], while "a, b" yields " b", which would not match "b".
        List<String> aList = Arrays.asList(allowedAPP.split(","));
        String currentAPP = context.getPackageName();

        if (!aList.contains(currentAPP)) {
            Log.e(LOG_TAG, currentAPP +" is no in the pinned apps list:" + aList.toString());
            return;
        }

        // The action is compared case-insensitively here; any other action, including
        // ACTION_USER_PRESENT, falls to the else branch.
        if(intent.getAction() !=  null && intent.getAction().equalsIgnoreCase(SERVICE_STATE_CHANGE))
        {
            // if registered successfully start FullscreenLauncherActivity
            String type = intent.getStringExtra(KEY_SERVICE_TYPE_EXTRA);
            String status = intent.getStringExtra(KEY_SERVICE_STATUS_EXTRA);

            Log.i(LOG_TAG, "Received REGISTRATION_STATE_CHANGE:" +
                    "serviceType=" + type +
                    ":status=" +  status +
                    ":reason=" + intent.getStringExtra(KEY_SERVICE_REASON_EXTRA) +
                    ":retry=" + intent.getBooleanExtra(KEY_SERVICE_RETRY_EXTRA, false));

            // The comparison is case-sensitive, so a null status or "success" in lower case counts
            // as a failure and nothing is started.
            if(!SUCCESS_STATUS.equals(status)) {
                Log.e(LOG_TAG, "registration failed");
            } else {

                Log.v(LOG_TAG, "starting FullScreenLauncherActivity activity");
                Intent launchApp = new Intent(context, FullscreenLauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(FROM_ACTION,SERVICE_STATE_CHANGE);
                // The launch waits 5000 ms after the successful state change instead of starting
                // at once.
                mHandler.postDelayed(new DelayedStartActivityRunnable(context,launchApp),5000);
            }
        }
        else {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // The activity is started only when no lock task mode is active; if the
                // ActivityManager service is unavailable, nothing is started.
                if (activityManager != null &&
                        activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {

                    Log.v(LOG_TAG, "starting FullScreenLauncherActivity activity");
                    Intent activityIntent = new Intent(context, FullscreenLauncherActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(FROM_ACTION, Intent.ACTION_USER_PRESENT);
                    // After an unlock, the start is delayed by only 100 ms.
                    mHandler.postDelayed(new DelayedStartActivityRunnable(context, activityIntent), 100);
                }
            }
        }
    }

    /**
     * Simply starts an activity (used in a runnable to delay the start)
     */
    class DelayedStartActivityRunnable implements Runnable {

        Context context;
        Intent intent;

        /**
         * Holds the context and intent until the handler runs this runnable, which keeps both
         * alive for the length of the delay.
         */
        DelayedStartActivityRunnable(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            context.startActivity(intent);
        }
    }

    /**
     * Registration states and their names.
     */
    static class LoginState
    {
        static final int UNREGISTERED = 0;
        static public final int REGISTERING = 1;
        static public final int UNREGISTERING = 2;
        static public final int REGISTERED_INACTIVE = 3;
        static public final int REGISTERED_ACTIVE = 4;
        static public final int SIP_CHALLENGE = 5;
        static public final int SIP_CREDENTIALS_UNAVAILABLE = 6;
        /**
         * Returns the name for the values 0 through 6; any other number, such as 7 or -1, gives
         * "UNDEFINED".
         */
        static String getState(int nState)
        {
            String state;
            switch (nState)
            {
                case UNREGISTERED:
                    state = "UNREGISTERED";
                    break;
                case REGISTERING:
                    state = "REGISTERING";
                    break;
                case UNREGISTERING:
                    state = "UNREGISTERING";
                    break;
                case REGISTERED_INACTIVE:
                    state = "REGISTERED_INACTIVE";
                    break;
                case REGISTERED_ACTIVE:
                    state = "REGISTERED_ACTIVE";
                    break;
                case SIP_CHALLENGE:
                    state = "SIP_CHALLENGE";
                    break;
                case SIP_CREDENTIALS_UNAVAILABLE:
                    state = "SIP_CREDENTIALS_UNAVAILABLE";
                    break;
                default:
                    state = "UNDEFINED";
                    break;
            }
            return state;
        }
    }

}
