package com.renvizo.xmej.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.SPUtils;
import com.renvizo.xmej.R;
import com.renvizo.xmej.Screen;
import com.renvizo.xmej.TestBackend;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Steps a user takes through the app under Robolectric: start, follow a started screen, type, wait.
 * As a base class: the back-end stand-in is up and each test starts as a first run.
 */
class AppSteps {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** SPUtils keeps its preferences across tests in one sandbox: each test starts as a first run and leaves one. */
    @Before
    @After
    public void firstRun() {
        prefs().clear();
    }

    /** The app's start: the manifest's launcher activity, as AppStartTest starts it. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Creates and shows the activity the intent names. */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next activity this one started, asserted to be of the given class. */
    static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Types into the input field inside one of the app's TF input views. */
    static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId).findViewById(R.id.et_input)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the first start through the agreement's "agree" to the login screen. */
    static Activity toLogin() throws Exception {
        Activity welcome = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        return open(started(welcome, LoginActivity.class));
    }

    /** From the start through the agreement to login, a password login that must reach home; gives the intent that opens home. */
    static Intent signIn(String phone, String password) throws Exception {
        Activity login = toLogin();
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_pwd, password);
        click(login, R.id.btn_user_login);
        await("home after login", () -> shadowOf(login).peekNextStartedActivity() != null);
        return started(login, HomeActivity.class);
    }

    /** Runs the main looper (and its clock, so delayed steps run) until the condition holds (network replies arrive from io threads), for up to 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The latest toast's text, also when (as utilcodex's ToastUtils does) it sits in the toast's own view. */
    static String toastText() {
        return Screen.toastText();
    }

    static SPUtils prefs() {
        return SPUtils.getInstance("default_prefs");
    }
}
