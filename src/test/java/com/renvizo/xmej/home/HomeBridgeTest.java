/*
 * Exercises the bridge objects that the home page's script can call after a login, through
 * LoggedInHome's call and answer helpers. The request tests check that request.get and
 * request.post reach real servers and hand back objects, arrays or trimmed text. They also check
 * that an empty url and an HTTP error give fixed codes, and that two posts made back to back keep
 * their own params and headers while the io scheduler is held. The common tests check userInfo,
 * loginOut and startRegisterPage, including the result that reaches the page when registration
 * returns.
 */
package com.renvizo.xmej.home;

import static com.renvizo.xmej.home.LoggedInHome.PHONE;
import static com.renvizo.xmej.home.LoggedInHome.answer;
import static com.renvizo.xmej.home.LoggedInHome.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renvizo.xmej.R;
import com.renvizo.xmej.TestBackend;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.module.register.activity.RegisterActivity;
import com.renvizo.xmej.module.web.jsplugin.RequestPlugin;
import com.renvizo.xmej.utils.PandaUtil;

import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.BackendServer;

/** Jobs 12 and 13: the page's "request" and "common" objects on the home screen after a login. */
@RunWith(RobolectricTestRunner.class)
public class HomeBridgeTest {

    /**
     * The backend serves the login that LoggedInHome.open performs, as well as the SMS and
     * password endpoints used below.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Job 12: request.post reaches the server and answers with its JSON object; xiaoxi/mima's password leaves encrypted. */
    @Test
    public void requestPostResetsPasswordWithEncryptedField() throws Exception {
        HomeActivity home = LoggedInHome.open();
        // Asks for a verification code first; the backend keeps it, so lastCode can put it into
        // the reset request.
        call(home, "request.post", "{\"url\":\"zhixines/api/CS_SMSAuth/getcode\",\"params\":{\"mobile\":\"" + PHONE + "\",\"type\":\"password\"}}");
        assertEquals("验证码已发送", answer(home).getJSONObject("context").getString("message"));
        call(home, "request.post", "{\"url\":\"zhixines/api/xiaoxi/mima\",\"params\":{\"mobile\":\"" + PHONE
                + "\",\"password\":\"new123\",\"code\":\"" + BackendServer.lastCode(PHONE) + "\"}}");
        JSONObject reset = answer(home);
        assertEquals(200, reset.getInt("code"));
        // the server decrypts the field: a password sent in plain text reads as missing there
        assertEquals("密码修改成功", reset.getJSONObject("context").getString("msg"));
    }

    /** Replies that are an array or plain text reach the page as such; an empty url gives -100; an HTTP error its code, message and toast. */
    @Test
    public void requestAnswersByReplyShape() throws Exception {
        // A path ending in list gets a JSON array after a newline; any other path gets text with
        // spaces around it. The test expects the array to be parsed despite the leading newline
        // and the text to arrive as 已签到 without the spaces.
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith("list") ? "\n[{\"id\":1},{\"id\":2}]" : " 已签到 ").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        pages.start();
        try {
            String base = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
            HomeActivity home = LoggedInHome.open();
            call(home, "request.get", "{\"url\":\"" + base + "notice/list\",\"loading\":false}");
            assertEquals(2, answer(home).getJSONArray("context").getJSONObject(1).getInt("id"));
            call(home, "request.post", "{\"url\":\"" + base + "sign\",\"params\":{\"day\":1}}");
            JSONObject text = answer(home);
            assertEquals(200, text.getInt("code"));
            assertEquals("已签到", text.getString("context"));

            // An empty url gives code -100 and the same message on both methods.
            for (String method : new String[]{"request.get", "request.post"}) {
                call(home, method, "{\"url\":\"\"}");
                JSONObject missing = answer(home);
                assertEquals(-100, missing.getInt("code"));
                assertEquals("url 不能为空", missing.getString("message"));
            }

            // A relative path the backend lacks: the page gets -2000 with 404 in its message, and
            // the same message is shown as a toast.
            call(home, "request.get", "{\"url\":\"api/no/such/page\"}");
            JSONObject failed = answer(home);
            assertEquals(-2000, failed.getInt("code"));
            assertTrue(failed.toString(), failed.getString("message").contains("404"));
            assertEquals(failed.getString("message"), LoggedInHome.toast());
        } finally {
            pages.stop(0);
        }
    }

    /** Two posts in quick succession (request.post, and RequestPlugin's) each send their own params and headers. */
    @Test
    public void quickPostsSendTheirOwnParams() throws Exception {
        // Synchronized because the server's handler threads append while the test thread reads the
        // size.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", ex -> {
            // Records the form body together with the value of header n, so each entry shows
            // whether the params and headers of one call stayed together.
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + ex.getRequestHeaders().getFirst("n"));
            // Content length 2 matches the two bytes of ok.
            ex.sendResponseHeaders(200, 2);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        echo.start();
        HomeActivity home = LoggedInHome.open();
        // the io thread is held until both posts of a pair were made
        ExecutorService io = Executors.newSingleThreadExecutor();
        CountDownLatch hold = new CountDownLatch(1);
        // This task occupies the executor's only thread, so all io work queued after it waits
        // until hold is counted down.
        io.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Every use of Schedulers.io() from here on runs on that one held thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        try {
            // A RequestPlugin built directly on the home activity, so each pair includes one post
            // not made through the page.
            RequestPlugin plugin = new RequestPlugin(home);
            // Round n makes two posts with param n and header n. Nothing is sent until hold is
            // released, so all four requests are built before any of them runs.
            for (String n : new String[]{"1", "2"}) {
                String arg = "{\"url\":\"http://127.0.0.1:" + echo.getAddress().getPort() + "/form\",\"loading\":false,"
                        + "\"params\":{\"n\":" + n + "},\"headers\":{\"n\":" + n + "}}";
                call(home, "request.post", arg);
                plugin.post(new JSONObject(arg), result -> { });
            }
            hold.countDown();
            // waitFor treats null as not yet done; all four bodies must arrive.
            LoggedInHome.waitFor(() -> received.size() == 4 ? true : null);
            // Requests may arrive in any order, so the list is sorted before comparing.
            received.sort(null);
            // Two entries each of n=1 with header 1 and n=2 with header 2. A post that picked up
            // the other call's params or headers would break this pairing.
            assertEquals(Arrays.asList("n=1 1", "n=1 1", "n=2 2", "n=2 2"), received);
        } finally {
            // The io handler is global to RxJava, so it is reset even when an assertion fails,
            // before the executor and the server stop.
            RxJavaPlugins.reset();
            io.shutdown();
            echo.stop(0);
        }
    }

    /** Job 13: userInfo gives the stored user; loginOut clears it and goes back to login. */
    @Test
    public void commonUserInfoThenLoginOut() throws Exception {
        HomeActivity home = LoggedInHome.open();
        // userInfo answers with the stored user under data.
        JSONObject user = new JSONObject(call(home, "common.userInfo", "{}"));
        assertEquals(PHONE, user.getJSONObject("data").getString("mobile"));

        // loginOut clears the stored user, starts the login screen and finishes home, all checked
        // below.
        call(home, "common.loginOut", "{}");
        assertNull(PandaUtil.getUserInfo());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** Job 13: startRegisterPage opens the identity screen with flag 2, without the "stroll" choice. */
    @Test
    public void startRegisterPageOpensIdentityChoice() throws Exception {
        HomeActivity home = LoggedInHome.open();
        call(home, "common.startRegisterPage", "{}");
        // Started for a result, so the reply below can be routed back to home.
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(2, next.getIntExtra("flag", 0));
        assertEquals(PHONE, next.getStringExtra("phone"));
        // Building the register screen from the same intent shows how flag 2 is handled: the owner
        // choice stays and the stroll choice is hidden.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, register.findViewById(R.id.tv_owner).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.tv_stroll).getVisibility());
        // A RESULT_OK for that intent makes home call the page's authentication() function.
        shadowOf(home).receiveResult(next, Activity.RESULT_OK, null);
        assertEquals("javascript:authentication()", shadowOf(LoggedInHome.web(home)).getLastLoadedUrl());
    }
}
