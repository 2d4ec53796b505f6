/*
 * Tests password login, SMS-code login and the input views on the login screen. As an AppSteps
 * subclass, each test has the test server running and starts with default_prefs cleared; toLogin
 * passes the welcome screen's agreement to reach LoginActivity. The checks combine the toasts
 * shown, the intents queued by the login screen, the user kept by PandaUtil and what BackendServer
 * recorded. Replies come from io threads, so every step that waits on the network goes through
 * await.
 */
package com.renvizo.xmej.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.renvizo.xmej.R;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.utils.AESUtil;
import com.renvizo.xmej.utils.PandaUtil;
import com.renvizo.xmej.widget.TFPasswordInputView;
import com.renvizo.xmej.widget.TFSmsCodeInputView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4, 5 and 6: password login, the SMS code and the visitor login, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppSteps {

    @Test
    public void passwordLoginShowsRefusalThenStoresAccountAndPrefillsNextStart() throws Exception {
        BackendServer.addAccount("13800000004", "secret4");
        Activity login = toLogin();
        type(login, R.id.et_login_phone, "13800000004");
        type(login, R.id.et_login_pwd, "wrong4");
        click(login, R.id.btn_user_login);
        // The refusal comes from the server, so await polls for the toast; no screen is started
        // and no user is kept.
        await("the server's refusal", () -> "账号或密码错误".equals(toastText()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PandaUtil.getUserInfo());

        // Only the password is retyped; the phone field keeps its text.
        type(login, R.id.et_login_pwd, "secret4");
        click(login, R.id.btn_user_login);
        await("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        started(login, HomeActivity.class);
        assertEquals("13800000004", PandaUtil.getUserInfo().getMobile());
        assertEquals("13800000004", prefs().getString(LoginActivity.KEY_LOGIN_PHONE));
        // The stored password is compared with a fresh encryption of the same text, so this holds
        // only while AESUtil.encrypt gives the same output for the same input.
        assertEquals(AESUtil.encrypt("secret4"), prefs().getString(LoginActivity.KEY_LOGIN_PWD));

        // Clears the signed-in user but keeps prefs, so the next launch reaches login with the
        // phone and the decrypted password filled in.
        PandaUtil.clearUserInfo();
        Activity welcome = launch();
        await("login", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Activity next = open(started(welcome, LoginActivity.class));
        assertEquals("13800000004", input(next, R.id.et_login_phone));
        assertEquals("secret4", input(next, R.id.et_login_pwd));
    }

    @Test
    public void smsCodeNeedsElevenDigitsShowsFailureTextAndCountsDown() throws Exception {
        Activity login = toLogin();
        // Switches the screen to the SMS-code mode, whose code field holds the "获取验证码" button.
        click(login, R.id.btn_login_switch);
        Button getCode = login.findViewById(R.id.et_sms_code).findViewById(R.id.btn_get);

        // Ten digits fail the local length check, so the toast shows at once with no network call
        // and no await.
        type(login, R.id.et_login_phone, "1380000000");
        getCode.performClick();
        assertEquals("请输入完整的手机号", toastText());

        // Eleven digits pass the local check, but the server rejects a number starting with 2; the
        // button keeps its label and no countdown starts.
        type(login, R.id.et_login_phone, "23800000005");
        getCode.performClick();
        await("the failure text", () -> "请输入正确的手机号".equals(toastText()));
        assertEquals("获取验证码", getCode.getText().toString());

        type(login, R.id.et_login_phone, "13800000005");
        getCode.performClick();
        await("the countdown", () -> !getCode.isEnabled());
        // While counting down, the label is digits followed by "秒后重新获取"; the server issued a
        // six-digit code.
        assertTrue(getCode.getText().toString().matches("\\d+秒后重新获取"));
        assertEquals(6, BackendServer.lastCode("13800000005").length());

        // Out of its window and back while counting down, the field offers the code again and counts down anew.
        View field = login.findViewById(R.id.et_sms_code);
        ViewGroup parent = (ViewGroup) field.getParent();
        // Removing the field and adding it back at the same index detaches it from its window and
        // attaches it again without changing the layout order.
        int at = parent.indexOfChild(field);
        parent.removeView(field);
        parent.addView(field, at);
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
        getCode.performClick();
        await("the countdown again", () -> !getCode.isEnabled());
    }

    /** The SMS code and password fields, declared in a layout with a background, inflate and keep it. */
    @Test
    public void inputFieldsTakeBackgroundFromLayout() throws Exception {
        // The login screen only supplies a themed context for the two views.
        Activity login = toLogin();
        AttributeSet withBackground = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@drawable/bg_et_underline").build();
        // Both views are built from an attribute set that names the background, as a layout would
        // declare it.
        assertNotNull(new TFSmsCodeInputView(login, withBackground).getBackground());
        assertNotNull(new TFPasswordInputView(login, withBackground).getBackground());
    }

    @Test
    public void visitorLogsInWithPhoneAndSmsCode() throws Exception {
        Activity login = toLogin();
        click(login, R.id.btn_login_switch);
        type(login, R.id.et_login_phone, "13800000006");
        Button getCode = login.findViewById(R.id.et_sms_code).findViewById(R.id.btn_get);
        getCode.performClick();
        await("the countdown", () -> !getCode.isEnabled());

        // The code is read from the server, as a user would read it from the SMS.
        type(login, R.id.et_sms_code, BackendServer.lastCode("13800000006"));
        click(login, R.id.btn_user_login);
        await("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        started(login, HomeActivity.class);
        assertEquals("13800000006", PandaUtil.getUserInfo().getMobile());
        assertFalse(PandaUtil.getUserInfo().getV().isEmpty());
        // The phone was never added with addAccount, so the visitor login made the server create
        // the user.
        assertNotNull(BackendServer.user("13800000006"));
    }

    /**
     * Reads the text inside a TF input view, the counterpart of AppSteps.type.
     */
    private static String input(Activity activity, int fieldId) {
        return ((EditText) activity.findViewById(fieldId).findViewById(R.id.et_input)).getText().toString();
    }
}
