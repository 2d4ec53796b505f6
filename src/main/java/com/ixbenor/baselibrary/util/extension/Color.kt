/*
 * A colour counts as light when its luminance, from 0 to 1, is at least 0.5.
 */
package com.ixbenor.baselibrary.util.extension

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * 当前颜色是浅色还是深色
 */
fun @receiver:ColorInt Int.isLight(): Boolean {
    return ColorUtils.calculateLuminance(this) >= 0.5
}
