// Stand-in for the Tencent statistics (MTA) SDK's StatConfig: remembers the debug switch that
// StatService's logging follows.
package com.tencent.stat;

public class StatConfig {
    private static boolean debugEnable;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static boolean isDebugEnable() {
        return debugEnable;
    }
}
