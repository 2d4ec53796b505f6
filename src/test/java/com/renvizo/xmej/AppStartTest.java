package com.renvizo.xmej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.renvizo.xmej.module.home.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric, its host here: PandaEHomeApplication and the launcher
 * activity of the manifest are created as on a first run, with the back-end stand-in up; the
 * screen is printed and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void firstRunShowsWelcomeWithAgreement() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof PandaEHomeApplication);
        // A first run has no stored settings (utilcodex keeps them cached across tests in one JVM).
        SPUtils.getInstance("default_prefs").clear();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String screen = Screen.describe(activity);
        System.out.println(screen);
        Screen.screenshot(activity, new File(System.getProperty("screenshot", "target/start.png")));

        assertEquals(WelcomeActivity.class, launcher);
        assertTrue(screen, screen.contains("[dialog]\n服务协议和隐私政策"));
    }
}
