/*
 * Hosts the forgot-password flow: a toolbar above an fl_content container that starts with
 * ForgotPwdFragment. It implements ToolbarContentChanger so hosted code can change the toolbar
 * title, its size and colour, and the background, with the status bar following the background
 * colour. Launch it through start, which copies any extras from a given Intent.
 */
package com.renvizo.xmej.module.login.activity

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ixbenor.baselibrary.mvp.BaseActivity
import com.ixbenor.baselibrary.util.extension.setStatusBarColor
import com.renvizo.xmej.R
import com.renvizo.xmej.module.ToolbarContentChanger
import com.renvizo.xmej.module.login.fragment.ForgotPwdFragment
import kotlinx.android.synthetic.main.activity_forgot_pwd.*

class ForgotPwdActivity : BaseActivity(), ToolbarContentChanger {

    companion object {
        /**
         * data is optional; when it is null, the activity starts with no extras.
         */
        fun start(context: Context, data: Intent? = null) {
            val intent = Intent(context, ForgotPwdActivity::class.java)
            data?.let {
                intent.putExtras(it)
            }
            context.startActivity(intent)
        }
    }

    // Returning false opts out of the base immersion bar, so initViews sets the status bar colour
    // itself.
    override fun isImmersionBarEnabled(): Boolean {
        return false
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_forgot_pwd
    }

    override fun initViews() {
        this.setStatusBarColor(
            ContextCompat.getColor(
                this@ForgotPwdActivity,
                R.color.bg_toolbar_gray_white
            )
        )
        // The navigation icon behaves like the system Back key.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        setDefaultFragment(ForgotPwdFragment())
    }

    override fun setToolbarTitle(title: CharSequence) {
        tv_toolbarTitle.text = title
    }

    override fun setToolbarTitleSize(size: Float) {
        // The size is read as pixels, not sp, so callers must pass an already-converted value.
        tv_toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    override fun setToolbarTitleColor(color: Int) {
        tv_toolbarTitle.setTextColor(color)
    }

    override fun setToolbarBackgroundColor(color: Int) {
        toolbar.setBackgroundColor(color)
        // Keeps the status bar the same colour as the toolbar.
        this.setStatusBarColor(color)
    }

    private fun setDefaultFragment(fragment: Fragment) {
        val mFragmentManager = supportFragmentManager
        // If any transaction is on the back stack, the current content is kept rather than
        // replaced by the default fragment.
        if (mFragmentManager.backStackEntryCount != 0) {
            return
        }
        val mFragmentTransaction = supportFragmentManager.beginTransaction()
        // The transaction uses replace without addToBackStack, so Back from this first fragment
        // leaves the activity.
        mFragmentTransaction.replace(R.id.fl_content, fragment)
        mFragmentTransaction.commit()
    }
}
