/*
 * Tests how the home screen's WebView deals with its page: file inputs answered from the gallery,
 * the camera or a video capture; links that dial, reload fixed pages or gain a location; the
 * in-app web screens; back navigation; and the push components. FileInput plays the page's file
 * input by passing itself to the chrome client as both the chooser parameters and the callback,
 * and choose picks a row from the picker dialog that follows. The request codes asserted here (10,
 * 20, 21, 22 and 100) tie the tests to HomeActivity's handling of permission and activity results.
 */
package com.renvizo.xmej.home;

import static com.renvizo.xmej.home.LoggedInHome.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renvizo.xmej.R;
import com.renvizo.xmej.TestBackend;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.module.web.LiteWebActivity;
import com.renvizo.xmej.module.web.NormalWebActivity;
import com.renvizo.xmej.receiver.MyJPushReceiver;
import com.renvizo.xmej.service.MyJPushService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wendu.dsbridge.DWebView;

/** Jobs 17 to 21: the page's file chooser and links, the in-app web pages, back on home, push. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * Starts the shared test backend that LoggedInHome.open signs in against.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestBackend.forgetFileProviderRoots();
    }

    /** What the page's file input asks for, and what it gets back (each answer once). */
    private static final class FileInput extends WebChromeClient.FileChooserParams implements ValueCallback<Uri[]> {
        /**
         * Returned by getAcceptTypes. In these tests an image type leads to the gallery or camera
         * dialog, and the video type goes straight to capture.
         */
        final String type;
        /**
         * One entry per onReceiveValue call, so the size tells how many times the page was
         * answered, and a null entry marks a cancelled choice.
         */
        final List<Uri[]> answers = new ArrayList<>();

        /**
         * Hands itself to the WebView's chrome client as both params and callback and requires the
         * client to accept the request. It then idles the main looper, so the dialog or activity
         * the client posts is ready for the test.
         */
        FileInput(HomeActivity home, String type) {
            this.type = type;
            DWebView web = LoggedInHome.web(home);
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, this, this));
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override public void onReceiveValue(Uri[] value) { answers.add(value); }
        /**
         * Single-file open mode, as for a plain file input.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{type}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /**
     * Expects the gallery and camera items in that order and clicks the row at position: 0 for
     * gallery, 1 for camera. It then idles the main looper so the click's work runs before
     * returning.
     */
    private static MaterialDialog choose(int position) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("[从相册选择, 拍照]", dialog.getItems().toString());
        ViewGroup list = dialog.getRecyclerView();
        list.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Job 17: a picture from the gallery reaches the page's file input. */
    @Test
    public void fileInputGetsGalleryPicture() throws Exception {
        HomeActivity home = LoggedInHome.open();
        FileInput input = new FileInput(home, "image/*");
        choose(0);
        // The gallery is opened with ACTION_PICK under request code 21; the data Uri of its result
        // is passed on unchanged as the only answer.
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(21, pick.requestCode);
        Uri picture = Uri.parse("content://media/external/images/media/42");
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, input.answers.get(0));
    }

    /** Camera after the permission (10, then 20) and video (22) give the FileProvider file; cancel gives null. */
    @Test
    public void fileInputCameraVideoAndCancel() throws Exception {
        HomeActivity home = LoggedInHome.open();
        FileInput photo = new FileInput(home, "image/*");
        choose(1);
        // The camera first asks for the permission with code 10; only the granted result starts
        // the capture, with code 20.
        assertEquals(10, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(20, camera.requestCode);
        // The photo goes to a FileProvider Uri given as EXTRA_OUTPUT. The result intent is null,
        // so the answer is that same Uri.
        Uri file = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.renvizo.xmej.fileProvider", file.getAuthority());
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{file}, photo.answers.get(0));

        // With the video type no picker dialog appears; capture starts at once with code 22, and
        // the answer is an .mp4 file.
        FileInput video = new FileInput(home, HomeActivity.MIME_TYPE_VIDEO);
        IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        assertEquals(22, capture.requestCode);
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(video.answers.get(0)[0].getPath().endsWith(".mp4"));

        FileInput cancelled = new FileInput(home, "image/*");
        // Cancelling the picker must still answer the page, once and with null, so the file input
        // is not left waiting.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.answers.size());
        assertNull(cancelled.answers.get(0));
    }

    /**
     * Builds a main-frame GET request with a user gesture, for the WebResourceRequest form of
     * shouldOverrideUrlLoading. The String form is tested with the same addresses below.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Job 18: tel: dials; the two close routes reload home and mine, not the close address; other links load in place. */
    @Test
    public void pageLinks() throws Exception {
        HomeActivity home = LoggedInHome.open();
        DWebView web = LoggedInHome.web(home);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The app handles tel: links itself: true is returned, and a dial intent carries the same
        // address.
        assertTrue(client.shouldOverrideUrlLoading(web, link("tel:02888888888")));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02888888888", dial.getDataString());

        // The close addresses are caught and never loaded. close.html reloads the home page at
        // #/main, and api/user/close reloads the mine page, both on port 8080.
        assertTrue(client.shouldOverrideUrlLoading(web, link("http://portal.example/h5/close.html")));
        assertEquals("http://portal.example:8080/h5/index.html#/main", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, link("http://portal.example/api/user/close")));
        assertEquals("http://portal.example:8080/h5/#/mine", shadowOf(web).getLastLoadedUrl());
        // The String overload must behave the same way as the request overload.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example/h5/close.html"));
        assertEquals("http://portal.example:8080/h5/index.html#/main", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example/api/user/close"));
        assertEquals("http://portal.example:8080/h5/#/mine", shadowOf(web).getLastLoadedUrl());
        // Any other link also returns true, but is loaded in the same WebView exactly as given.
        assertTrue(client.shouldOverrideUrlLoading(web, link("http://portal.example:8080/h5/#/notice")));
        assertEquals("http://portal.example:8080/h5/#/notice", shadowOf(web).getLastLoadedUrl());
    }

    /** Store links without lng ask for location (100), then reload with the GCJ-02 position; a refusal reloads home. */
    @Test
    public void storeLinkAddsLocation() throws Exception {
        HomeActivity home = LoggedInHome.open();
        DWebView web = LoggedInHome.web(home);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A store address without lng. Handling it needs the fine location permission, which is
        // asked for with code 100.
        String store = "https://buy.mall.example/shop?id=7";

        assertTrue(client.shouldOverrideUrlLoading(web, link(store)));
        assertEquals(100, shadowOf(home).getLastRequestedPermission().requestCode);
        // When the permission is denied, a toast is shown and HOME_LOCAL_URL is reloaded instead
        // of the store.
        home.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝", toast());
        assertEquals(HomeActivity.HOME_LOCAL_URL, shadowOf(web).getLastLoadedUrl());

        // GPS is enabled on this activity's location manager, and a fix is set as the last known
        // position; the reload must carry it converted to GCJ-02.
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.6598);
        fix.setLongitude(104.0633);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Uri reloaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(reloaded.toString(), reloaded.toString().startsWith(store + "&lng="));
        // Converted values: 104.0633 becomes about 104.065803 and 30.6598 about 30.657376, checked
        // to within 1e-5. lng comes first, appended to the store address.
        assertEquals(104.065803, Double.parseDouble(reloaded.getQueryParameter("lng")), 1e-5);
        assertEquals(30.657376, Double.parseDouble(reloaded.getQueryParameter("lat")), 1e-5);

        // with the permission held the position is asked at once (a fresh fix when none is known);
        // a link that has lng loads as it is
        String other = "https://buy.mall.example/shop?id=8";
        // With no known position, the app has to wait for an update; simulateLocation feeds one,
        // and the idle lets the reload run.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertTrue(client.shouldOverrideUrlLoading(web, link(other)));
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(other + "&lng="));
        // This address already has lng, so it loads unchanged with no location request.
        assertTrue(client.shouldOverrideUrlLoading(web, link(reloaded.toString())));
        assertEquals(reloaded.toString(), shadowOf(web).getLastLoadedUrl());
    }

    /** Job 19: the protocol page from the login screen (title, progress bar) and NormalWebActivity load their address. */
    @Test
    public void inAppWebPages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The protocol link starts LiteWebActivity; building it from that intent shows the
        // address, the progress bar and the title.
        login.findViewById(R.id.tv_protocol).performClick();
        LiteWebActivity lite = Robolectric.buildActivity(LiteWebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        DWebView content = lite.findViewById(R.id.content);
        assertEquals("http://app.example:8080/ehomeh5/#/familyContrl/register", shadowOf(content).getLastLoadedUrl());
        assertEquals(View.VISIBLE, lite.findViewById(R.id.progressBar).getVisibility());
        // Both the received title and the script's quoted result reach the activity before the
        // toolbar text is checked.
        shadowOf(content).getWebChromeClient().onReceivedTitle(content, "注册");
        shadowOf(content).getLastEvaluatedJavascriptCallback().onReceiveValue("\"用户注册协议\"");
        assertEquals("注册协议", ((TextView) lite.findViewById(R.id.tv_toolbarTitle)).getText().toString());

        // inline HTML with %, # and Chinese text reaches the WebView as it is
        String html = "<p>满100减20%，活动#1</p>";
        LiteWebActivity.Companion.start(login, "", html, "活动");
        LiteWebActivity inline = Robolectric.buildActivity(LiteWebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(html, shadowOf((WebView) inline.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);

        // NormalWebActivity takes its title and address from the title and path extras.
        Intent intent = new Intent(login, NormalWebActivity.class).putExtra("title", "物业公告").putExtra("path", "http://portal.example:8080/h5/#/notice");
        NormalWebActivity normal = Robolectric.buildActivity(NormalWebActivity.class, intent).setup().get();
        assertEquals("物业公告", ((TextView) normal.findViewById(R.id.tv_toolbarTitle)).getText().toString());
        assertEquals("http://portal.example:8080/h5/#/notice", shadowOf((WebView) normal.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** Job 20: back goes back in the page history, not past the mall home, and leaves when there is none. */
    @Test
    public void backOnHome() throws Exception {
        HomeActivity home = LoggedInHome.open();
        DWebView web = LoggedInHome.web(home);
        // The history holds home, then notice; back from notice returns to home.
        shadowOf(web).pushEntryToHistory(HomeActivity.HOME_LOCAL_URL);
        shadowOf(web).pushEntryToHistory("http://portal.example:8080/h5/#/notice");
        home.onBackPressed();
        assertEquals(HomeActivity.HOME_LOCAL_URL, web.getUrl());

        // On the mall home, back looks for it in the history and steps back from there with
        // goBackOrForward (Robolectric's WebView answers canGoBackOrForward false): no ordinary back.
        shadowOf(web).pushEntryToHistory("https://m.mall.example/mobile-website-view/home");
        home.onBackPressed();
        // The one goBack counted is the back taken from notice above. On the mall home no further
        // goBack is added, and home stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(home.isFinishing());

        // the mall home without an entry of its own in the history (a redirect): an ordinary back
        web.goBack();
        shadowOf(web).pushEntryToHistory("http://portal.example:8080/h5/#/notice");
        web.loadUrl("https://m.mall.example/mobile-website-view/home");
        home.onBackPressed();
        assertEquals(HomeActivity.HOME_LOCAL_URL, web.getUrl());

        web.loadUrl("http://portal.example:8080/h5/#/mine");
        // With no history to go back to, back finishes the home screen.
        shadowOf(web).setCanGoBack(false);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Job 21: the push receiver and service are declared and start. */
    @Test
    public void pushReceiverAndServiceStart() {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The message action, with the app's package as category and target, must be routed by the
        // manifest to MyJPushReceiver.
        Intent message = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        assertEquals(MyJPushReceiver.class.getName(), pm.queryBroadcastReceivers(message, 0).get(0).activityInfo.name);
        // The service action must resolve to MyJPushService inside the app's package.
        Intent channel = new Intent("cn.jiguang.user.service.action").setPackage(app.getPackageName());
        assertEquals(MyJPushService.class.getName(), pm.resolveService(channel, 0).serviceInfo.name);
        // Creating the service and delivering the message to a new receiver must both complete
        // without throwing.
        assertNotNull(Robolectric.buildService(MyJPushService.class, channel).create().get());
        new MyJPushReceiver().onReceive(app, message);
    }
}
