/*
 * Shows one web page in a full-screen activity with a toolbar. onCreate inflates the layout,
 * initView reads the "path" and "title" intent extras, and setWeb loads the path into the WebView
 * with JavaScript and wide-viewport settings. MyWebViewClient keeps every followed link inside the
 * same WebView. It also writes the URL of a failed load into the activity's refresh_url field.
 */
package com.renvizo.xmej.module.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.renvizo.xmej.R;

public class NormalWebActivity extends FragmentActivity {

    private Toolbar toolbar;
    private WebView web_view;
    private TextView tv_toolbarTitle;
    private String refresh_url = "";//加载出错的网页url

    /**
     * 设置Activity加载的布局
     *
     * @param savedInstanceState saveInstance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, which is why it
        // comes ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.normal_web_activity_layout);
        initView();

    }

    private void initView() {
        // The toolbar id is resolved from the com.cgnb.tfpay R class while the other two views use
        // this app's R, so the inflated layout must hold a view with that id.
        toolbar = findViewById(com.cgnb.tfpay.R.id.toolbar);
        web_view = findViewById(R.id.web_view);
        tv_toolbarTitle = findViewById(R.id.tv_toolbarTitle);

        //设置标题栏
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        //获取传递过来的网页url
        String path = getIntent().getStringExtra("path");
        // An absent or empty title leaves the layout's own toolbar text. An absent or empty path
        // skips setWeb, so the WebView stays blank.
        String title = getIntent().getStringExtra("title");

        //设置加载网页的title
        if (!TextUtils.isEmpty(title)) {
            tv_toolbarTitle.setText(title);
        }

        //加载相应的网页
        if (!TextUtils.isEmpty(path)) {
            setWeb(path);
        }

    }

    //加载网页
    @SuppressLint("SetJavaScriptEnabled")
    private void setWeb(String url) {
        //设置加载的网页
        web_view.loadUrl(url);
        // 设置WebView不使用系统浏览器，而使用本应用的WebView作为浏览器
        web_view.setWebViewClient(new MyWebViewClient());

        WebSettings webSettings = web_view.getSettings();

        webSettings.setJavaScriptEnabled(true);//支持与js交互
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过js打开新的窗口
        webSettings.setBuiltInZoomControls(false);    //不显示缩放按钮
        webSettings.setSupportZoom(true);   //支持缩放
        webSettings.setSupportMultipleWindows(false);
        //下面两个配置，可以解决网站内容宽高不适配的问题
        webSettings.setUseWideViewPort(true);
        // Wide viewport together with overview mode scales a page laid out for a wider screen down
        // to the width of the view.
        webSettings.setLoadWithOverviewMode(true);

    }

    //自定义的WebViewClient，拦截在WebView中打开网页的动作，并使用原始的WebView加载网页
    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this WebView rather
            // than leaving it to the default handling; this two-argument form is the one used on
            // older API levels.
            view.loadUrl(url);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 21 and later the URL is taken from the request; the version check mirrors the
            // annotations on this overload.
            String str = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? request.getUrl().toString() : "";
            view.loadUrl(str);
            return true;
        }


        private String getStr(String str) {
            return str.replace("http:", "http://");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            //加载网页开始时的监听
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            //加载网页结束时的监听

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the latest failing URL is kept; each error overwrites the previous value before
            // the default handling runs.
            refresh_url = failingUrl;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
