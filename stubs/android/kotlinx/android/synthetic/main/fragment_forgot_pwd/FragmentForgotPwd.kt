// Stands in for the view accessors that the kotlin-android-extensions Gradle plugin generated
// for the layout fragment_forgot_pwd (only the ids the importing code uses), read from the fragment's view.
package kotlinx.android.synthetic.main.fragment_forgot_pwd

import android.widget.Button
import androidx.fragment.app.Fragment
import com.renvizo.xmej.R
import com.renvizo.xmej.widget.TFPasswordInputView
import com.renvizo.xmej.widget.TFSmsCodeInputView

val Fragment.et_phone: TFPasswordInputView get() = requireView().findViewById(R.id.et_phone)
val Fragment.et_sms_code: TFSmsCodeInputView get() = requireView().findViewById(R.id.et_sms_code)
val Fragment.btn_submit: Button get() = requireView().findViewById(R.id.btn_submit)
