// Stand-in for the JPush SDK's JCommonService: the service an app subclasses to keep the push
// channel alive. There is no channel here; the service starts and binds to nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
