/*
 * Passes WebView chrome events to the host: file chooser requests go to the callback given to the
 * constructor, and page load progress drives the given ProgressBar.
 */
package com.renvizo.xmej.widget;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class MyWebChromeClient extends WebChromeClient {
    public interface OpenFileChooserCallBack {
        void showFileChooserCallBack(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams);
    }

    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public MyWebChromeClient(OpenFileChooserCallBack openFileChooserCallBack, ProgressBar progressBar) {
        mOpenFileChooserCallBack = openFileChooserCallBack;
        this.progressBar = progressBar;
    }

    private ProgressBar progressBar;


    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams
            fileChooserParams) {
        // Returning true tells WebView the request is taken. The callback owner must then deliver
        // a result, even null, through filePathCallback for later choosers to work.
        mOpenFileChooserCallBack.showFileChooserCallBack(webView, filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        // Reaching 100 hides the bar without setting its value. Any lower value shows it, so 40
        // leaves it visible at 40.
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
        super.onProgressChanged(view, newProgress);

    }
}
