// Stands in for the view accessors that the kotlin-android-extensions Gradle plugin generated
// for the layout activity_forgot_pwd (only the ids the importing code uses).
package kotlinx.android.synthetic.main.activity_forgot_pwd

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renvizo.xmej.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tv_toolbarTitle: TextView get() = findViewById(R.id.tv_toolbarTitle)
