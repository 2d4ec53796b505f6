// Stands in for the view accessors that the kotlin-android-extensions Gradle plugin generated
// for the layout activity_main (only the ids the importing code uses).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.renvizo.xmej.R
import wendu.dsbridge.DWebView

val Activity.webview: DWebView get() = findViewById(R.id.webview)
