/*
 * Hosts the registration flow in one fragment container. The launch intent's "flag" extra picks
 * either a password-setting screen or an identity-selection screen as the first fragment in
 * fl_content. Hosted fragments restyle the toolbar through the ToolbarContentChanger methods, and
 * addFragment pushes further screens onto the back stack. Callers open it through start for a
 * result, and finishAuthentication returns RESULT_OK and closes it.
 */
package com.renvizo.xmej.module.register.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ixbenor.baselibrary.mvp.BaseActivity
import com.ixbenor.baselibrary.util.extension.setStatusBarColor
import com.renvizo.xmej.R
import com.renvizo.xmej.module.ToolbarContentChanger
import com.renvizo.xmej.module.login.fragment.SetPwdFragment
import com.renvizo.xmej.module.register.fragment.SelectIdentityFragment

class RegisterActivity : BaseActivity(), ToolbarContentChanger {

    companion object {
        /**
         * Readable from anywhere but settable only inside the companion; it is the request code
         * start uses, so callers match results against it.
         */
        var FINISH_VERIFICATION: Int = 100
            private set
            get

        /**
         * Launches for a result with FINISH_VERIFICATION as the request code; any extras in data
         * are copied onto the launch intent.
         */
        fun start(activity: Activity, data: Intent? = null) {
            val intent = Intent(activity, RegisterActivity::class.java)
            data?.let {
                intent.putExtras(it)
            }
            activity.startActivityForResult(intent, FINISH_VERIFICATION)
        }
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun isImmersionBarEnabled(): Boolean {
        return false
    }

    override fun initViews() {
        setStatusBarColor(ContextCompat.getColor(this, R.color.bg_toolbar_gray_white))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        var fragment: Fragment
        // A missing "flag" defaults to 1 and opens the password screen; any other value, such as
        // 2, opens identity selection.
        if (intent.getIntExtra("flag", 1) == 1) {
            fragment = SetPwdFragment().apply {
                val bundle = Bundle()
                // Missing "phone" or "sms_code" extras are stored as null strings in the bundle.
                bundle.putString("phone", intent.getStringExtra("phone"))
                bundle.putString("sms_code", intent.getStringExtra("sms_code"))
                bundle.putBoolean("set_pwd_register", true)
                arguments = bundle
            }
        } else {
            fragment = SelectIdentityFragment().apply {
                val bundle = Bundle()
                bundle.putString("phone", intent.getStringExtra("phone"))
                // The fragment always receives flag 2, whatever non-1 value arrived; a launch with
                // flag 3 still passes 2.
                bundle.putInt("flag", 2)
                arguments = bundle
            }
        }

        setDefaultFragment(fragment)
    }

    override fun setToolbarTitle(title: CharSequence) {
        findViewById<TextView>(R.id.tv_toolbarTitle).text = title
    }

    override fun setToolbarTitleSize(size: Float) {
        // The size is taken in raw pixels, not sp, so callers must convert before passing it.
        findViewById<TextView>(R.id.tv_toolbarTitle).setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    override fun setToolbarTitleColor(color: Int) {
        findViewById<TextView>(R.id.tv_toolbarTitle).setTextColor(color)
    }

    override fun setToolbarBackgroundColor(color: Int) {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(color)
        // Keeps the status bar the same colour as the toolbar.
        setStatusBarColor(color)
    }

    //设置默认Fragment
    fun setDefaultFragment(fragment: Fragment) {
        // Once addFragment has put entries on the back stack, this call is ignored, so the screen
        // on display is not replaced.
        if (supportFragmentManager.backStackEntryCount != 0) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fl_content, fragment)
        transaction.commit()
    }

    fun addFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fl_content, fragment)
        // With the entry on the back stack, Back returns to the previous fragment instead of
        // closing the activity.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun finishAuthentication() {
        // The caller receives Activity.RESULT_OK against the FINISH_VERIFICATION
        // request code.
        this.setResult(Activity.RESULT_OK)
        finish()
    }
}
