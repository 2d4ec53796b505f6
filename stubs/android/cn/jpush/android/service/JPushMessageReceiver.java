// Stand-in for the JPush SDK's JPushMessageReceiver: the broadcast receiver base that an app
// subclasses for push messages. No push server exists, so a received broadcast is only logged.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public JPushMessageReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("JPushMessageReceiver", "onReceive " + (intent == null ? null : intent.getAction()));
    }
}
