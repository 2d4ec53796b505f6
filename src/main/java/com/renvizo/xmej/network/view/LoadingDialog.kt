/*
 * Shows a progress dialog whose body is inflated from dialog_loading, with an optional caller-set
 * message placed in its tips text view.
 */
package com.renvizo.xmej.network.view

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import com.renvizo.xmej.R

class LoadingDialog(private val mContext: Context) : ProgressDialog(mContext, R.style.ProgressDialog) {

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown; later changes do
     * not update the view.
     */
    var loadingText: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading, null)
        setContentView(layout)
        // An empty text leaves whatever the layout gives tv_tips_msg.
        if (loadingText.isNotEmpty()) {
            val contentView: TextView = layout.findViewById(R.id.tv_tips_msg)
            contentView.text = loadingText
        }
    }
}
