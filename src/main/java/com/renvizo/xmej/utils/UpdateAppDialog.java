/*
 * Shows an update prompt dialog that also tracks a download. The public constructor sets the
 * layout, looks up every view into fields and makes the cancel button dismiss. The setters then
 * fill in the title, the message and the upgrade button. setCancelBtnVisible switches between a
 * downloading state, where the progress area replaces the button row and setDownloadingProcess
 * updates it, and a ready state with the row restored. setDownloadComplate restores the row
 * without changing the buttons.
 */
package com.renvizo.xmej.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvizo.xmej.R;

public class UpdateAppDialog extends Dialog {
    TextView tv_title;
    TextView messageView;
    RelativeLayout content_layout;
    RelativeLayout layout_rl;
    TextView but_upApp;
    TextView but_cancel;
    LinearLayout layout_bottom;
    View view_line;
    ImageView img_dialog;

    int w = 0;//手机分辨率宽度
    int h = 0;//手机分辨率高度
    int viewWidth = 0;//弹出框宽度
    int viewHeight = 0;//弹出框高度
    Context context;
    int dis = 1;

    LinearLayout progress_layout;
    ProgressBar download_progressbar;
    TextView download_progress_text;


    public UpdateAppDialog(Context context) {
        super(context, R.style.upAppDialog);
        this.context = context;
        // Taps outside the dialog do not close it. Only dismissal calls such as the cancel
        // button's listener, or the back key under the default cancelable setting, close it.
        setCanceledOnTouchOutside(false);
        // The layout has to be set before the findViewById lookups below, because they would
        // otherwise return null.
        setContentView(R.layout.updateapp_dialog);
        DisplayMetrics dm = new DisplayMetrics();

        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        w = dm.widthPixels;
        h = dm.heightPixels;
        if (w <= 1200 && h <= 1500) {
            if (w <= 700 && h <= 900) {
                viewWidth = (int) (w * 0.92);
                viewHeight = (int) (h * 0.66);
            } else {
                viewWidth = (int) (w * 0.89);
                viewHeight = (int) (h * 0.56);
            }
        } else {
            viewWidth = (int) (w * 0.8);
            viewHeight = (int) (h * 0.5);
        }
        if (h > w) {
            h = (int) (viewWidth * 0.85);
        }

        // Whatever the branches above computed, the final size is a square at 75% of screen width:
        // a 1080-pixel-wide screen gives 810 by 810.
        viewWidth = (int) (w * 0.75);

        viewHeight = viewWidth;

        tv_title = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_msg);
        content_layout = findViewById(R.id.content_layout);
        layout_rl = findViewById(R.id.layout_rl);
        but_upApp = findViewById(R.id.but_upApp);
        but_cancel = findViewById(R.id.but_cancel);
        layout_bottom = findViewById(R.id.layout_bottom);
        view_line = findViewById(R.id.view_line);

        progress_layout = findViewById(R.id.progress_layout);
        download_progressbar = findViewById(R.id.download_progressbar);
        download_progress_text = findViewById(R.id.download_progress_text);

        layout_rl = findViewById(R.id.layout_rl);
        but_upApp = findViewById(R.id.but_upApp);
        but_cancel = findViewById(R.id.but_cancel);
        // The cancel button only dismisses the dialog, and no callback reaches the caller.
        but_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateAppDialog.this.dismiss();
            }
        });
    }

    /**
     * This constructor neither sets the layout nor looks up views, so every view field stays null
     * and the setters below depend on the public constructor having run.
     */
    protected UpdateAppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 设置提示内容
     *
     * @param resourceId
     */
    public void setMessage(int resourceId) {
        messageView.setText(resourceId);
    }

    /**
     * 设置提示内容
     *
     * @param message
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * 设置提示框注定按钮
     *
     * @param text
     * @param listener
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        but_upApp.setText(text);
        but_upApp.setOnClickListener(listener);
    }

    public void setTitle(String msg) {
        tv_title.setText(msg);
    }

    /**
     * Writes the caption text as given and scales the bar by max: a max of 200 with currentProcess
     * 50 fills a quarter of it.
     */
    public void setDownloadingProcess(String totalProcess, int max, int currentProcess) {
        download_progress_text.setText(totalProcess);
        download_progressbar.setMax(max);
        download_progressbar.setProgress(currentProcess);
    }

    /**
     * Restores the button row and divider and hides the progress area. Unlike
     * setCancelBtnVisible(true), it leaves the cancel button's visibility and the upgrade button's
     * label and enabled state as they were.
     */
    public void setDownloadComplate() {
        layout_rl.setVisibility(View.VISIBLE);
        view_line.setVisibility(View.VISIBLE);
        progress_layout.setVisibility(View.GONE);
    }

    public void setPositiveButton(String text) {
        but_upApp.setClickable(false);
    }

    /**
     * True gives the ready-to-install state, with the upgrade button enabled and labelled install
     * now. False gives the downloading state, with the progress area shown, the button row hidden
     * and the upgrade button disabled. The cancel button then becomes INVISIBLE rather than GONE,
     * so it keeps its space.
     */
    public void setCancelBtnVisible(boolean yes) {
        if (yes) {
            but_cancel.setVisibility(View.VISIBLE);
            view_line.setVisibility(View.VISIBLE);
            layout_rl.setVisibility(View.VISIBLE);
            progress_layout.setVisibility(View.GONE);
            but_upApp.setText("马上安装");
            but_upApp.setEnabled(true);
        } else {
            but_cancel.setVisibility(View.INVISIBLE);
            view_line.setVisibility(View.GONE);
            layout_rl.setVisibility(View.GONE);
            progress_layout.setVisibility(View.VISIBLE);
            but_upApp.setText("下载中");
            but_upApp.setEnabled(false);
        }
    }
}
