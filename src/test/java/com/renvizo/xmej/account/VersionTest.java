/*
 * Checks the app update path against the test backend. The login screen finds a newer version, and
 * the update dialog downloads the APK through DownloadUtil with progress, then hands it to an
 * install intent through the FileProvider. A separate test calls DownloadUtil directly to see that
 * onFinish comes only once the whole file is written. The last test pins the rules of
 * PandaUtil.checkVersionMini.
 */
package com.renvizo.xmej.account;

import static com.renvizo.xmej.account.AppSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvizo.xmej.R;
import com.renvizo.xmej.TestBackend;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.utils.DownloadListener;
import com.renvizo.xmej.utils.DownloadUtil;
import com.renvizo.xmej.utils.PandaUtil;
import com.renvizo.xmej.utils.UpdateAppDialog;

import backend.BackendServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/** Job 9: version check and update, and the version comparison it rests on. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    /**
     * Starts the shared test backend once for the class; the first two tests need its version
     * reply or its download.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestBackend.forgetFileProviderRoots();
    }

    /** The server's newer version shows the dialog; install downloads the APK with progress into the cache and offers it through the FileProvider. */
    @Test
    public void newerVersionDownloadsAndOffersApk() throws Exception {
        // isFist is stored as false before the login screen is built; with that, the screen goes
        // on to the version check and the update dialog.
        AppSteps.prefs().put("isFist", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 3.4.0", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.but_upApp).performClick();

        // The download runs while the test waits, so the test polls until an activity has been
        // started before taking it.
        await("install offered", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent install = shadowOf(login).getNextStartedActivity();
        // By the time install is offered, the dialog's progress bar has reached 100.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progressbar)).getProgress());
        File apk = new File(login.getExternalCacheDir(), "PandaEHome/apk/pandaEHome.apk");
        assertEquals(BackendServer.apkSize(), apk.length());
        Uri uri = install.getData();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Masks out the read-grant bit, since other flags may be set alongside it.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("content://com.renvizo.xmej.fileProvider", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(uri.getPath().endsWith("/PandaEHome/apk/pandaEHome.apk"));
    }

    /** When the download says it is finished, the whole file is already in the cache. */
    @Test
    public void downloadIsCompleteWhenFinished() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // -1 marks that onFinish has not run, because 0 could be a real, empty file. The value is
        // atomic because the listener may be called on another thread.
        AtomicLong atFinish = new AtomicLong(-1);
        DownloadUtil.download(login, System.getProperty("xmej.baseUrl") + "download/pandaEHome-3.4.0.apk", new DownloadListener() {
            @Override public void onStart() { }
            @Override public void onProgress(long progress, long total) { }
            // The length is read at the moment of the callback, so a file still being written
            // would show fewer bytes than apkSize.
            @Override public void onFinish(String path) { atFinish.set(new File(path).length()); }
            @Override public void onFail(String errorInfo) { }
        });
        await("download finished", () -> atFinish.get() >= 0);
        assertEquals(BackendServer.apkSize(), atFinish.get());
    }

    /** checkVersionMini: true only when the second version is higher, compared number by number. */
    @Test
    public void checkVersionMiniComparesNumbers() {
        assertTrue(PandaUtil.checkVersionMini("3.3.5", "3.4.0"));
        // Parts compare as numbers: 9 < 10 makes 3.10.0 the higher version, whereas a text
        // comparison of "3.9.9" and "3.10.0" would put 3.9.9 last.
        assertTrue(PandaUtil.checkVersionMini("3.9.9", "3.10.0"));
        assertFalse(PandaUtil.checkVersionMini("3.3.5", "3.3.5"));
        assertFalse(PandaUtil.checkVersionMini("3.4.0", "3.3.9"));
        // An empty current version is not treated as older.
        assertFalse(PandaUtil.checkVersionMini("", "3.4.0"));
        // A missing part behaves like 0: 3.4.1 beats 3.4, while 3.4 against 3.4.0 is equal and so
        // gives false.
        assertTrue(PandaUtil.checkVersionMini("3.4", "3.4.1"));
        assertFalse(PandaUtil.checkVersionMini("3.4", "3.4.0"));
        assertFalse(PandaUtil.checkVersionMini("3.4.1", "3.4"));
    }
}
