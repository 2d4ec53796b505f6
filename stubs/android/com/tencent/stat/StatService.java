// Stand-in for the Tencent statistics (MTA) SDK's StatService: registers activity lifecycle
// callbacks that log page starts and ends locally instead of reporting them to a server.
package com.tencent.stat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs a page start on each resume and a page end on each pause, but only while StatConfig's debug
 * switch is on; the other lifecycle events do nothing.
 */
public class StatService {
    private static final String TAG = "StatService";

    public static void registerActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (StatConfig.isDebugEnable()) {
                    Log.d(TAG, "page start " + activity.getClass().getSimpleName());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (StatConfig.isDebugEnable()) {
                    Log.d(TAG, "page end " + activity.getClass().getSimpleName());
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
