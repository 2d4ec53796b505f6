/*
 * Single-method callback interface that implementers use to handle onCancelProgress.
 */
package com.renvizo.xmej.network

interface ProgressCancelListener {
    fun onCancelProgress()
}
