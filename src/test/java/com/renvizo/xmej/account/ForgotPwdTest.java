/*
 * Tests the forgotten-password screen from the login screen. Without AppSteps as base class, this
 * class starts the test server itself and builds LoginActivity directly, skipping the welcome
 * screen and agreement; it uses AppSteps' static steps plus RegisterTest's pause and getCode. The
 * same activity runs two stages: phone and SMS code first, then the new password.
 */
package com.renvizo.xmej.account;

import static com.renvizo.xmej.account.AppSteps.await;
import static com.renvizo.xmej.account.AppSteps.click;
import static com.renvizo.xmej.account.AppSteps.toastText;
import static com.renvizo.xmej.account.AppSteps.type;
import static com.renvizo.xmej.account.RegisterTest.getCode;
import static com.renvizo.xmej.account.RegisterTest.pause;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renvizo.xmej.R;
import com.renvizo.xmej.TestBackend;
import com.renvizo.xmej.module.login.activity.ForgotPwdActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;

import backend.BackendServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the forgotten password, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPwdTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Phone and SMS code are checked, the new password is set on the server, and the screen closes with "密码已修改". */
    @Test
    public void resetPasswordWithSmsCode() throws Exception {
        String phone = "13912340021";
        BackendServer.addAccount(phone, "old123");
        // Built directly, so no launcher intent or agreement dialog comes first.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_forgot_pwd);
        Activity forgot = AppSteps.open(AppSteps.started(login, ForgotPwdActivity.class));
        pause();
        type(forgot, R.id.et_phone, phone);
        // getCode taps the field's button and waits until the server has issued a new code for
        // this phone.
        type(forgot, R.id.et_sms_code, getCode(forgot, phone));
        click(forgot, R.id.btn_submit);
        // The password field exists only once the code is accepted, so findViewById returns null
        // until then.
        await("new password screen", () -> forgot.findViewById(R.id.et_pwd) != null);
        pause();
        type(forgot, R.id.et_pwd, "new456");
        click(forgot, R.id.btn_confirm);
        // The screen finishes only after the server has taken the new password.
        await("password reset", forgot::isFinishing);
        assertEquals("密码已修改", toastText());
    }
}
