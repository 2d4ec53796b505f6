// Stand-in for the app protection (packer) SDK's com.secneo.sdk.Helper. The app is not packed
// here, so there is nothing to unpack or load: install does nothing.
package com.secneo.sdk;

import android.app.Application;

public class Helper {

    public static void install(Application application) {
        // Nothing to unpack: the classes are already on the class path.
    }
}
