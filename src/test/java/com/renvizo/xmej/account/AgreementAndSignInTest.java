/*
 * Tests the welcome screen's first-run agreement dialog and the stored sign-in through the
 * AppSteps helpers. Each test starts from launch() with default_prefs cleared, so the welcome
 * activity shows the agreement dialog. Started screens are checked through the intents the welcome
 * activity queued: started takes one from the queue, and open builds it only where its own screen
 * matters.
 */
package com.renvizo.xmej.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvizo.xmej.R;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.module.web.NormalWebActivity;
import com.renvizo.xmej.utils.PandaUtil;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 3: the first-run agreement and the sign-in kept from last time, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AgreementAndSignInTest extends AppSteps {

    @Test
    public void policyLinksOpenTheirPagesAndAgreeOpensLogin() throws Exception {
        Activity welcome = launch();
        // Right after the first launch, the latest dialog is the agreement.
        Dialog agreement = ShadowDialog.getLatestDialog();
        // links[i] belongs to ids[i]: index 0 is the service link, expecting the title "服务协议" and
        // a URL ending in "service".
        String[][] links = {{"服务协议", "service"}, {"隐私政策", "privacy"}};
        int[] ids = {R.id.tv_server_agreement, R.id.tv_private_agreement};
        for (int i = 0; i < ids.length; i++) {
            agreement.findViewById(ids[i]).performClick();
            // started takes this intent off the queue, so the next round reads the intent of the
            // next click.
            Activity page = open(started(welcome, NormalWebActivity.class));
            assertEquals(links[i][0], ((TextView) page.findViewById(R.id.tv_toolbarTitle)).getText().toString());
            // The page address uses a fixed host, not the test server's address from xmej.baseUrl.
            assertEquals("http://app-host.example:8080/ehomeh5/#/familyContrl/" + links[i][1],
                    shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
        // Opening both pages leaves the dialog up, so its buttons still work below.
        assertTrue(agreement.isShowing());

        agreement.findViewById(R.id.btn_positive).performClick();
        // "isFist" reads true when unset; agreeing stores false.
        assertFalse(prefs().getBoolean("isFist", true));
        assertFalse(agreement.isShowing());
        started(welcome, LoginActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void declineClosesTheApp() throws Exception {
        Activity welcome = launch();
        // Declining finishes the welcome screen without starting any screen and leaves "isFist"
        // unset.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negtive).performClick();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(prefs().getBoolean("isFist", true));
    }

    @Test
    public void keptSignInGoesHomeWhileValidAndToLoginOnceStale() throws Exception {
        BackendServer.addAccount("13800000003", "secret3");
        // signIn goes through the agreement and stores the sign-in; prefs are cleared only around
        // the test, so the launches below find it.
        signIn("13800000003", "secret3");

        Activity again = launch();
        // The token is checked over the network on io threads, so await runs the looper until the
        // welcome screen starts something.
        await("home on a valid token", () -> shadowOf(again).peekNextStartedActivity() != null);
        started(again, HomeActivity.class);
        assertEquals("13800000003", PandaUtil.getUserInfo().getMobile());

        // Once sessions expire, the same stored token leads to login, clears the user and shows
        // the expiry toast.
        BackendServer.expireSessions();
        Activity stale = launch();
        await("login on a stale token", () -> shadowOf(stale).peekNextStartedActivity() != null);
        started(stale, LoginActivity.class);
        assertNull(PandaUtil.getUserInfo());
        assertEquals("登录状态已失效，请重新登录", toastText());
    }
}
