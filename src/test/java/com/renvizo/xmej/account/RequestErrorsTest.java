/*
 * Drives the app's network layer against the test backend and short-lived loopback servers, and
 * checks what reaches a SubscriberOnNextListener. Outcome records whichever callback fires. post
 * sends one request through ApiFactory with a ProgressSubscriber, waits for either callback, and
 * then checks that no loading dialog is still showing. The first test walks four failures in turn:
 * a reply that is not JSON gives -3000, a closed port gives -1000, an HTTP 404 gives -2000, and a
 * refusal inside a normal reply arrives through onNext. Other tests read raw replies through call,
 * compare a download byte for byte, and expire sessions so that a reply with code 300 ends the
 * login.
 */
package com.renvizo.xmej.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.renvizo.xmej.R;
import com.renvizo.xmej.entity.BaseResult;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.network.ApiFactory;
import com.renvizo.xmej.network.ProgressSubscriber;
import com.renvizo.xmej.network.SubscriberOnNextListener;
import com.renvizo.xmej.network.view.LoadingDialog;
import com.renvizo.xmej.utils.AESUtil;
import com.renvizo.xmej.utils.PandaUtil;
import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 10 and 11: token expiry from a reply with code 300, the loading dialog and ProgressSubscriber's error mapping; RequestManager's decrypting of "user". */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest extends AppSteps {

    /** What a request's caller was told: onNext's result or onError's code and message. */
    static final class Outcome<T> implements SubscriberOnNextListener<T> {
        /**
         * Set by onNext; stays null when the request ended in onError.
         */
        T result;
        /**
         * Boxed Integer so that null means onError was never called; post's wait condition and
         * assertNull(refused.code) depend on that.
         */
        Integer code;
        String message;

        @Override
        public void onNext(T response) {
            result = response;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Sends one request on the given activity and waits until either callback has fired. It then
     * fails if any LoadingDialog is still showing, so every caller also checks that the dialog is
     * dismissed on success and on each kind of error.
     */
    private static Outcome<BaseResult> post(Activity activity, String url, Map<String, String> params) throws Exception {
        Outcome<BaseResult> outcome = new Outcome<>();
        ApiFactory.getInstance().post(url, params, BaseResult.class, new ProgressSubscriber<>(outcome, activity));
        await(url, () -> outcome.result != null || outcome.code != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(url, dialog instanceof LoadingDialog && dialog.isShowing());
        }
        return outcome;
    }

    @Test
    public void loadingDialogShowsWhileRequestRunsAndErrorsMapToCallersFailure() throws Exception {
        Activity activity = launch();
        CountDownLatch release = new CountDownLatch(1);
        // A loopback server on a free port. Its handler holds each request on the release latch
        // for up to 10 seconds, which keeps the request open while the test looks for the loading
        // dialog. It then answers with HTML that cannot be read as a BaseResult.
        HttpServer maintenance = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        maintenance.createContext("/", ex -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] page = "<html>系统维护中</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        maintenance.start();
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port number with no listener, so
        // a post to it fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        try {
            Outcome<BaseResult> parse = new Outcome<>();
            ApiFactory.getInstance().post("http://127.0.0.1:" + maintenance.getAddress().getPort() + "/api/user/login",
                    Collections.emptyMap(), BaseResult.class, new ProgressSubscriber<>(parse, activity));
            // Checked before release is counted down, so the dialog is seen while the reply is
            // still held back.
            await("the loading dialog", () -> ShadowDialog.getLatestDialog() instanceof LoadingDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            release.countDown();
            await("the parse error", () -> parse.code != null);
            // Once the parse error is delivered, the same dialog must be closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(-3000, (int) parse.code);
            assertTrue(parse.message, parse.message.startsWith("parse error"));
        } finally {
            maintenance.stop(0);
        }

        Outcome<BaseResult> down = post(activity, "http://127.0.0.1:" + closedPort + "/api/user/login", Collections.emptyMap());
        assertEquals(-1000, (int) down.code);
        assertEquals(activity.getString(R.string.net_error), down.message);

        // A relative path the backend does not serve; the 404 status reaches the caller as -2000
        // with the status in the message.
        Outcome<BaseResult> other = post(activity, "/api/user/none", Collections.emptyMap());
        assertEquals(-2000, (int) other.code);
        assertTrue(other.message, other.message.contains("404"));

        Map<String, String> login = new HashMap<>();
        login.put("mobile", AESUtil.encrypt("13800000011"));
        login.put("password", AESUtil.encrypt("secret11"));
        // The number was never registered, so the server refuses. That refusal is an ordinary
        // reply, delivered by onNext with code 400 and no error code.
        Outcome<BaseResult> refused = post(activity, "/api/user/login", login);
        assertNull(refused.code);
        assertEquals(400, refused.result.getCode());
        assertEquals("该手机号未注册", refused.result.getMsg());
    }

    @Test
    public void userOfLoginAndValidCkRepliesIsDecrypted() throws Exception {
        // The account is created on the backend first, so the login below succeeds and its user
        // can be fed into validCk.
        BackendServer.addAccount("13800000012", "secret12");
        Map<String, String> login = new HashMap<>();
        login.put("mobile", AESUtil.encrypt("13800000012"));
        login.put("password", AESUtil.encrypt("secret12"));
        JSONObject user = call("/api/user/login", login).getJSONObject("user");
        assertEquals("13800000012", user.getString("mobile"));

        Map<String, String> check = new HashMap<>();
        // The id and v of the decrypted login user are sent back as uid and v; the reply's user
        // must carry the same v.
        check.put("uid", user.getString("id"));
        check.put("v", user.getString("v"));
        assertEquals(user.getString("v"), call("/api/user/validCk", check).getJSONObject("user").getString("v"));

        // Same mobile with a wrong password: the reply has a message but no user field.
        login.put("password", AESUtil.encrypt("wrong12"));
        JSONObject refused = call("/api/user/login", login);
        assertFalse(refused.has("user"));
        assertEquals("账号或密码错误", refused.getString("msg"));
    }

    /** A file fetched through the app's client (downloadFile) arrives byte for byte. */
    @Test
    public void downloadedFileKeepsItsBytes() throws Exception {
        String url = System.getProperty("xmej.baseUrl") + "download/pandaEHome-3.4.0.apk";
        // blockingFirst waits for the reply on the calling thread. The body bytes are then
        // compared with a second, plain fetch of the same address.
        byte[] file = ApiFactory.getInstance().getMainApiService().downloadFile(url).blockingFirst().bytes();
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(served.readAllBytes(), file);
        }
    }

    /**
     * Posts through the main API service with no extra headers and parses the raw reply body as
     * JSON. This skips ProgressSubscriber, so fields such as user can be read directly.
     */
    private static JSONObject call(String url, Map<String, String> params) throws Exception {
        return new JSONObject(ApiFactory.getInstance().getMainApiService()
                .post(url, params, Collections.emptyMap()).blockingFirst().string());
    }

    @Test
    public void replyWithCode300OpensLoginClearsUserAndToasts() throws Exception {
        BackendServer.addAccount("13800000010", "secret10");
        Activity home = open(signIn("13800000010", "secret10"));
        // From here on, every session the backend issued is invalid, so the next authenticated
        // request gets a reply with code 300.
        BackendServer.expireSessions();

        Map<String, String> report = new HashMap<>();
        report.put("is_success", "1");
        report.put("access_id", "1");
        ((HomeActivity) home).openDoorReport(report);
        // Clearing the user and showing the toast can happen after the reply arrives, so both are
        // awaited rather than asserted at once.
        await("the user cleared", () -> PandaUtil.getUserInfo() == null);
        await("the expiry toast", () -> "登录状态已失效，请重新登录".equals(toastText()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The open-door report sent after expiry must not have been stored for this account.
        assertTrue(BackendServer.openRecords().stream().noneMatch(r -> "13800000010".equals(r.get("mobile"))));
    }
}
