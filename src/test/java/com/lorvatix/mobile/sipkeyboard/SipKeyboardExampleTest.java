/*
 * Builds the example screen by hand and checks the encrypted result with the matching SM2 private
 * key. With OUTPUT_VALUE_ORIGINAL and a server random set, decrypting encryptInput must give the
 * server random followed by the typed text. The static helpers and Delegator are imported by
 * SipKeyboardRulesTest, so changing them changes both tests. tap, and tapKey through it, idle the
 * main looper after each gesture so that posted work, such as showing the keyboard window,
 * finishes before the next check.
 */
package com.lorvatix.mobile.sipkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvatix.mobile.sipedit.grid.GridSipEditStateType;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.lorvatix.mobile.sipedit.grid.GridSipEditTextDelegator;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The keyboard library's example: an Activity hosts a GridSipEditText; a tap on it shows the
 * SipKeyboard, four keys are typed and one deleted, and the grid's count and the SipResult are
 * printed; the screen with the keyboard up is drawn into a PNG (-Dkeyboard.screenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SipKeyboardExampleTest {

    /** The server's half of SipCryptor.SERVER_SM2_PUBLIC_KEY. */
    static final String SM2_PRIVATE_KEY = "ce55be9ee3cc0cc62d406f33930436242bc7bcb8b2e63dee84635b08a2f67d9a";

    @Test
    public void typesDeletesAndPrintsTheResult() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GridSipEditText grid = new GridSipEditText(activity);
        // Makes encryptInput carry the server random and the input, encrypted, so the plain text
        // can be checked after decryption.
        grid.getSipParams().setOutputValueType(SipParams.OUTPUT_VALUE_ORIGINAL);
        grid.getSipParams().setServerRandom("20261218");
        final TextView count = new TextView(activity);
        grid.setGridSipEditTextDelegator(new Delegator() {
            @Override
            public void onTextSizeChange(GridSipEditStateType type) {
                // Called through the delegator on each change. The label reads the grid's current
                // length, so after s, i, p, x and one delete it shows 3.
                count.setText("已输入 " + grid.getInputLength() + " 位");
            }
        });
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        // A fixed height of 150 px, so the grid can be tapped at its centre without depending on
        // text measurement.
        screen.addView(grid, LinearLayout.LayoutParams.MATCH_PARENT, 150);
        screen.addView(count);
        activity.setContentView(screen);
        idle();
        draw(activity, null); // the first frame, as a device draws it before the first tap

        // A tap at the grid's centre is what shows the keyboard, which then opens in a separate
        // window that shownKeyboard finds.
        tap(grid, grid.getWidth() / 2f, grid.getHeight() / 2f);
        MainKeyboardView keyboard = shownKeyboard();
        assertNotNull("keyboard shown", keyboard);
        // Typing s, i, p, x and then deleting removes the x, leaving "sip" in the grid.
        for (String label : new String[] {"s", "i", "p", "x"}) {
            tapKey(keyboard, label);
        }
        tapKey(keyboard, Constants.CODE_DELETE);
        SipResult result = grid.getEncryptData();

        System.out.println(count.getText());
        System.out.println("encryptInput: " + result.getEncryptInput());
        System.out.println("encryptRandomNum: " + result.getEncryptRandomNum());
        // The system property picks the PNG path, and target/keyboard.png is the default. mkdirs
        // creates any missing parent folders.
        File png = new File(System.getProperty("keyboard.screenshot", "target/keyboard.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw(activity, keyboard).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("已输入 3 位", count.getText().toString());
        // The decrypted input must equal the server random set above, followed by "sip".
        assertEquals("20261218sip", new String(sm2Decrypt(result.getEncryptInput()), StandardCharsets.UTF_8));
        // The random number must decrypt to exactly 16 bytes.
        assertEquals(16, sm2Decrypt(result.getEncryptRandomNum()).length);
    }

    static void idle() {
        // Runs main-looper work that is due within the next 20 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Sends a down and an up at the same point and time, so views receive a click rather than a
     * long press. x and y are in the view's own coordinates.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the middle of the first key showing this label (or having this code). */
    static void tapKey(MainKeyboardView view, Object labelOrCode) {
        // Takes the first key in sorted order that matches. A String matches labels, and an
        // Integer matches codes because key.getCode() is boxed by equals. An int argument is boxed
        // too, so it never matches a label.
        for (Key key : view.keyboard.getSortedKeys()) {
            if (labelOrCode.equals(key.getLabel()) || labelOrCode.equals(key.getCode())) {
                tap(view, key.getX() + key.getWidth() / 2, key.getY() + key.getHeight() / 2);
                return;
            }
        }
        throw new AssertionError("no key " + labelOrCode);
    }

    /** The keyboard's window, or null while it is not shown. */
    static MainKeyboardView shownKeyboard() {
        // The keyboard lives in its own window, not in the activity's views, so the helper
        // searches every root view known to the window manager.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            if (windows.getRootView(name) instanceof MainKeyboardView) {
                return (MainKeyboardView) windows.getRootView(name);
            }
        }
        return null;
    }

    /**
     * Decrypts hex-encoded SM2 ciphertext on the sm2p256v1 curve. The ciphertext must be in C1C3C2
     * order, and another order fails to decrypt.
     */
    static byte[] sm2Decrypt(String hex) throws Exception {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(SM2_PRIVATE_KEY, 16),
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH())));
        byte[] cipher = Hex.decode(hex);
        return engine.processBlock(cipher, 0, cipher.length);
    }

    /** The activity's window with the keyboard's window (if given) over its bottom. */
    static Bitmap draw(Activity activity, View keyboard) {
        View root = activity.getWindow().getDecorView();
        // The root must already have a size, so callers idle after setContentView. A width or
        // height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (keyboard != null) {
            // The keyboard window is drawn separately and moved so that its bottom edge meets the
            // bottom of the screen.
            canvas.translate(0, root.getHeight() - keyboard.getHeight());
            keyboard.draw(canvas);
        }
        return bitmap;
    }

    /** Delegator whose callbacks do nothing unless overridden. */
    static class Delegator implements GridSipEditTextDelegator {
        public void afterClickDown(GridSipEditText grid) { }
        public void onBackPressed(GridSipEditText grid) { }
        public void beforeKeyboardShow(GridSipEditText grid, int height) { }
        public void afterKeyboardHidden(GridSipEditText grid, int height) { }
        public void onInputComplete(GridSipEditText grid) { }
        public void onTextSizeChange(GridSipEditStateType type) { }
    }
}
