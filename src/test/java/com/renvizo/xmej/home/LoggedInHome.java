package com.renvizo.xmej.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renvizo.xmej.R;
import com.renvizo.xmej.Screen;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.widget.TFPasswordInputView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import backend.BackendServer;
import wendu.dsbridge.DWebView;

/** Home after a password login through LoginActivity, and the page's side of the DSBridge. */
public final class LoggedInHome {
    public static final String PHONE = "13800138000";
    public static final String PWD = "abc123";

    private LoggedInHome() {
    }

    /** Logs in on the login screen against the back-end stand-in and opens the home it starts. */
    public static HomeActivity open() throws Exception {
        BackendServer.addAccount(PHONE, PWD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TFPasswordInputView) login.findViewById(R.id.et_login_phone)).setText(PHONE);
        ((TFPasswordInputView) login.findViewById(R.id.et_login_pwd)).setText(PWD);
        login.findViewById(R.id.btn_user_login).performClick();
        Intent home = waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    public static DWebView web(HomeActivity home) {
        return home.findViewById(R.id.webview);
    }

    private static int calls;

    /** What a page does: _dsbridge.call("namespace.method", {data, _dscbstub}); the synchronous return. */
    public static String call(HomeActivity home, String method, String data) {
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf(web(home)).getJavascriptInterface("_dsbridge");
        return bridge.call(method, "{\"data\":" + data + ",\"_dscbstub\":\"cb" + (++calls) + "\"}");
    }

    /** The argument the bridge passed to the page's callback of the latest call, waited for up to 10 s. */
    public static JSONObject answer(HomeActivity home) throws Exception {
        String head = "window[\"cb" + calls + "\"](";
        String js = waitFor(() -> {
            String last = shadowOf(web(home)).getLastEvaluatedJavascript();
            return last != null && last.startsWith(head) ? last : null;
        });
        return new JSONObject(js.substring(head.length(), js.length() - 1));
    }

    public static String toast() {
        return Screen.toastText();
    }

    public static <T> T waitFor(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("nothing within 10 s");
    }
}
