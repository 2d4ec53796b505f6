/*
 * Measures text drawn with a given Paint: the height of a reference glyph, and the advance width
 * of a string.
 */
package com.lorvatix.mobile.utils;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 文字尺寸测量
 */
public class TypefaceUtils {

    /**
     * 作为文字高度参考的字符
     */
    private static final String REFERENCE_CHAR = "M";

    private TypefaceUtils() {
    }

    /**
     * 参考字符在当前画笔下的高度, 用于文字垂直居中
     */
    public static float getReferenceCharHeight(Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(REFERENCE_CHAR, 0, REFERENCE_CHAR.length(), bounds);
        // This is the glyph's ink height from its bounds, not the font's line height.
        return bounds.height();
    }

    /**
     * 字符串在当前画笔下的宽度
     */
    public static float getStringWidth(String string, Paint paint) {
        return paint.measureText(string);
    }
}
