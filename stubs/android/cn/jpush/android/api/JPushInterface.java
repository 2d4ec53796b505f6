// Stand-in for the JPush SDK's JPushInterface (push service entry point). No push server exists
// here: init only records that it ran and logs it.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static boolean debugMode;
    private static Context appContext;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        if (debugMode) {
            Log.d(TAG, "init " + appContext.getPackageName());
        } else {
            Log.i(TAG, "init (no push server, nothing is received)");
        }
    }
}
