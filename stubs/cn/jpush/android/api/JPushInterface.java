// Stand-in for JPush's cn.jpush.android.api.JPushInterface (push SDK, not available here).
// init() registers this install once: it makes a registration id, keeps it in the app's
// preferences and, like the SDK after its first registration, broadcasts ACTION_REGISTRATION_ID
// to the app's receivers. Action and extra names are the ones the JPush documentation gives.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    private static final String KEY = "registration_id";

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(KEY)) return;
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        prefs.edit().putString(KEY, id).apply();
        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(pkg).addCategory(pkg)
                .putExtra(EXTRA_REGISTRATION_ID, id));
    }

    /** This install's id, or "" before init has registered it. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
