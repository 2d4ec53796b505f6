// Stands in for the view accessors that the kotlin-android-extensions Gradle plugin generated
// for the layout activity_login (only the ids the importing code uses).
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.renvizo.xmej.R
import com.renvizo.xmej.widget.TFPasswordInputView
import com.renvizo.xmej.widget.TFSmsCodeInputView

/**
 * Each access here calls findViewById again, unlike the kotlin-android-extensions plugin, which
 * caches found views per Activity.
 */
val Activity.et_login_phone: TFPasswordInputView get() = findViewById(R.id.et_login_phone)
val Activity.et_login_pwd: TFPasswordInputView get() = findViewById(R.id.et_login_pwd)
val Activity.et_sms_code: TFSmsCodeInputView get() = findViewById(R.id.et_sms_code)
val Activity.btn_tab_login: Button get() = findViewById(R.id.btn_tab_login)
val Activity.btn_tab_register: Button get() = findViewById(R.id.btn_tab_register)
val Activity.group_checkbox: View get() = findViewById(R.id.group_checkbox)
val Activity.tv_protocol: TextView get() = findViewById(R.id.tv_protocol)
val Activity.btn_user_login: Button get() = findViewById(R.id.btn_user_login)
val Activity.btn_login_switch: Button get() = findViewById(R.id.btn_login_switch)
val Activity.btn_forgot_pwd: Button get() = findViewById(R.id.btn_forgot_pwd)
val Activity.btn_get_service: Button get() = findViewById(R.id.btn_get_service)
