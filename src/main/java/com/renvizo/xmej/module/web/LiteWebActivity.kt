/*
 * Shows either a web page or a raw HTML string in a DWebView, with a toolbar title and an optional
 * progress bar. start packs the URL, HTML, title and bar flag into the intent, and initData reads
 * them back, loads the URL or else the HTML, and installs the clients. The chrome client sets the
 * toolbar title from the title that was passed in, or from the page's document.title when none was
 * passed. When the bar is enabled, the chrome client animates page progress and fades the bar out
 * at 100. currentProgress and isDismissAnimStart are shared between the step and fade animations.
 */
package com.renvizo.xmej.module.web

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.ixbenor.baselibrary.mvp.BaseActivity
import com.ixbenor.baselibrary.util.extension.setStatusBarColor
import com.renvizo.xmej.R

import wendu.dsbridge.DWebView

class LiteWebActivity : BaseActivity() {

    companion object {

        private const val KEY_WEB_URL = "url"
        private const val KEY_WEB_DATA = "data"
        private const val KEY_WEB_TITLE = "title"
        private const val KEY_SHOW_BAR = "show_bar"

        /**
         * JvmOverloads lets Java callers omit trailing arguments. An empty string means "not
         * given", since initData treats empty url and data as absent.
         */
        @JvmOverloads
        fun start(context: Context, url: String = "", data: String = "", title: String = "", showBar: Boolean = false) {
            val intent = Intent(context, LiteWebActivity::class.java)
            intent.putExtra(KEY_WEB_URL, url)
            intent.putExtra(KEY_WEB_DATA, data)
            intent.putExtra(KEY_WEB_TITLE, title)
            intent.putExtra(KEY_SHOW_BAR,showBar)
            context.startActivity(intent)
        }
    }

    private var url = ""
    private var data = ""
    private var title = ""
    private var currentProgress = 0
    private var showBar = false
    private var isDismissAnimStart = false

    override fun initViews() {
        setStatusBarColor(ContextCompat.getColor(this, R.color.bg_toolbar_gray_white))
        findViewById<TextView>(R.id.tv_toolbarTitle).isSelected = true
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    override fun initData() {
        // A missing extra becomes an empty string, so the checks below never see null.
        url = intent.getStringExtra(KEY_WEB_URL) ?: ""
        data = intent.getStringExtra(KEY_WEB_DATA) ?: ""
        title = intent.getStringExtra(KEY_WEB_TITLE) ?: ""
        showBar = intent.getBooleanExtra(KEY_SHOW_BAR,false)
        findViewById<ProgressBar>(R.id.progressBar).visibility = if(showBar)View.VISIBLE else View.GONE
        // A non-empty URL wins over data. For example, url "" with data "<p>x</p>" loads that HTML
        // with a null base URL. If both are empty, nothing is loaded.
        when {
            url.isNotEmpty() -> findViewById<DWebView>(R.id.content).loadUrl(url)
            data.isNotEmpty() -> findViewById<DWebView>(R.id.content).loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
        }
        findViewById<DWebView>(R.id.content).webViewClient = CustomWebClient()
        findViewById<DWebView>(R.id.content).webChromeClient = CustomWebChromeClient()
    }

    internal fun setToolbarTitle(title: CharSequence) {
        findViewById<TextView>(R.id.tv_toolbarTitle).text = title
    }

    override fun isImmersionBarEnabled(): Boolean {
        return false
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_lite_web
    }

    /**
     * Both callbacks are empty. Installing a WebViewClient still keeps link navigation inside this
     * WebView.
     */
    private class CustomWebClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

        }

        override fun onPageFinished(view: WebView?, url: String?) {
        }
    }

    inner class CustomWebChromeClient : WebChromeClient() {

        /**
         * The title argument is ignored; document.title is read by JavaScript instead. A title
         * passed to start always takes precedence over it.
         */
        override fun onReceivedTitle(view: WebView, title: String?) {
            view.evaluateJavascript("document.title"){
                // the result is a JSON string literal, so strip the surrounding quotes
                val webTitle = it.substring(1, it.length - 1)
                if (this@LiteWebActivity.title.isNotEmpty()) {
                    setToolbarTitle(this@LiteWebActivity.title)
                } else {
                    setToolbarTitle(webTitle)
                }
            }

        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // With showBar false, the bar stays GONE and no animation runs.
            if(showBar) {
                handleProgressBarAnimation(newProgress)
            }
        }

        private fun handleProgressBarAnimation(newProgress: Int) {
            currentProgress = findViewById<ProgressBar>(R.id.progressBar).progress
            // The flag makes a single fade start per load. A second 100 reported during the fade
            // falls to the else branch, which makes the bar visible and animates it to 100.
            if (newProgress >= 100 && !isDismissAnimStart) {
                isDismissAnimStart = true
                findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
                startDismissAnimation(newProgress)
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                startProgressAnimation(newProgress)
            }
        }

        /**
         * Animates from the bar's current value, read just before in handleProgressBarAnimation,
         * so jumps such as 10 to 60 slide over 300 ms.
         */
        private fun startProgressAnimation(newProgress: Int) {
            val animator = ObjectAnimator.ofInt(findViewById<ProgressBar>(R.id.progressBar),
                    "progress", currentProgress, newProgress)
            animator.duration = 300
            animator.interpolator = DecelerateInterpolator()
            animator.start()
        }

        private fun startDismissAnimation(progress: Int) {
            val dismissAnimator = ObjectAnimator.ofFloat(findViewById<ProgressBar>(R.id.progressBar),
                    "alpha", 1.0f, 0.0f)
            // The fade lasts 1500 ms, five times the 300 ms progress step, so completion stays
            // visible briefly.
            dismissAnimator.duration = 1500
            dismissAnimator.interpolator = DecelerateInterpolator()
            dismissAnimator.addUpdateListener { animation ->
                // 0-1
                val fraction = animation.animatedFraction
                // The bar fills from progress toward 100 as the fade runs. With progress at 100,
                // offset is 0, so the bar holds at 100 while it fades.
                val offset = 100 - progress
                findViewById<ProgressBar>(R.id.progressBar).progress = (progress + offset * fraction).toInt()
            }
            dismissAnimator.addListener(object : AnimatorListenerAdapter() {
                // Progress is reset to 0 and the bar hidden with its alpha back at 1.0, so the
                // next page's progress shows it again.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ProgressBar>(R.id.progressBar).progress = 0
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progressBar).alpha = 1.0f
                    // Clearing the flag lets the next load trigger its own fade.
                    isDismissAnimStart = false
                }
            })
            dismissAnimator.start()
        }
    }
}
