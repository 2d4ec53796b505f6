/*
 * Turns what an activity shows under Robolectric into text and into a PNG. describe walks the
 * decor view depth-first through collect, then each dialog still showing, then the latest toast
 * from toastText, so the output follows layout order: activity, dialogs, toast. screenshot draws
 * the activity's decor view and lays each showing dialog, centred, over a dim layer. Both expect
 * the activity to be set up and its looper idled first, since screenshot sizes its bitmap from the
 * decor view's laid-out width and height.
 */
package com.renvizo.xmej;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What a person sees of the app under Robolectric: the visible texts and a screenshot. */
public final class Screen {

    /**
     * Only static helpers, so never instantiated.
     */
    private Screen() {
    }

    /** The visible texts of the activity, of each dialog shown over it and of the latest toast. */
    public static String describe(Activity activity) {
        // The header is the simple class name in brackets, for example "[WelcomeActivity]" on its
        // own line, before any texts.
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        collect(activity.getWindow().getDecorView(), out);
        // The shown-dialogs list can still hold dialogs dismissed since, so isShowing keeps only
        // those on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("[dialog]\n");
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        if (toastText() != null) {
            out.append("[toast] ").append(toastText()).append('\n');
        }
        return out.toString();
    }

    /** The latest toast's text, also when it sits in the toast's own view (utilcodex's ToastUtils, the app's Alert). */
    public static String toastText() {
        // A toast built with its own view has no shadow text, so its text is looked up in that
        // view: first the framework message id, then the app's tv_toast.
        Toast toast = ShadowToast.getLatestToast();
        String text = ShadowToast.getTextOfLatestToast();
        // No toast gives null; non-empty shadow text or a toast without a view returns the shadow
        // text unchanged.
        if (toast == null || (text != null && !text.isEmpty()) || toast.getView() == null) {
            return text;
        }
        TextView message = toast.getView().findViewById(android.R.id.message);
        if (message == null) {
            message = toast.getView().findViewById(R.id.tv_toast);
        }
        return message == null ? text : message.getText().toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view prunes its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint; with both empty nothing is added. Buttons are
            // TextViews, so their labels appear too.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity and, dimmed behind them, the dialogs shown over it into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View window = dialog.getWindow().getDecorView();
            // Each dialog dims everything drawn so far, so a second dialog dims the first one too.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: a 720×1280 root and a 600×400 dialog give a shift of (60, 440).
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            // Undoes the shift so the next dialog is centred from the origin again.
            canvas.restore();
        }
        // The absolute path gives a bare name such as "start.png" a parent folder, so
        // getParentFile is never null here.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
