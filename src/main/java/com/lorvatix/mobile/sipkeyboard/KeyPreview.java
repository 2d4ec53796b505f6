/*
 * Measures itself from the current Key in onMeasure, capped at the keyboard width, and draws a
 * bordered rounded rectangle holding the key's label. setKey lets one preview view be reused for
 * successive keys.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.TypefaceUtils;

/**
 * 按键预览: 按下字符键时在按键上方显示放大的字符. 预览与按键底边对齐, 高度是按键的两倍多.
 */
public class KeyPreview extends View {

    /**
     * 预览相对按键的放大比例
     */
    private static final float WIDTH_SCALE = 1.4f;
    private static final float HEIGHT_SCALE = 2.2f;
    /**
     * Given in sp and converted to pixels for the text paint in the constructor.
     */
    private static final int PREVIEW_TEXT_SIZE = 32;

    /**
     * Upper bound on the measured width, so a preview for a wide key never exceeds the keyboard.
     */
    private final int keyboardWidth;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private Key key;
    private String label;

    public KeyPreview(Context context, Key key, int keyboardWidth, boolean upperCase) {
        super(context);
        this.keyboardWidth = keyboardWidth;
        backgroundPaint.setColor(KeyboardParameters.COLOR_NORMAL_BACKGROUND_TOP);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(KeyboardParameters.COLOR_BACKGROUND_BORDER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(KeyboardParameters.KEY_TEXT_COLOR);
        textPaint.setTextSize(DisplayUtils.spToPx(context, PREVIEW_TEXT_SIZE));
        setKey(key, upperCase);
    }

    /**
     * 换成另一个按键, 文字按当前大小写显示
     */
    public void setKey(Key key, boolean upperCase) {
        this.key = key;
        String keyLabel = key.getLabel();
        // A null label becomes "" so drawText always gets a string; the case conversion uses the
        // default locale.
        this.label = keyLabel == null ? "" : upperCase ? keyLabel.toUpperCase() : keyLabel.toLowerCase();
        // Layout is requested because the size depends on the key, and invalidate redraws the new
        // label.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The int casts truncate: a 100 by 80 px key gives a 140 by 176 px preview, and the width
        // shrinks to keyboardWidth when it is narrower.
        int width = Math.min((int) (key.getWidth() * WIDTH_SCALE), keyboardWidth);
        int height = (int) (key.getHeight() * HEIGHT_SCALE);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by 1 px keeps the 2 px stroke, which is centred on the rectangle edge, fully
        // inside the view.
        rect.set(1, 1, getWidth() - 1, getHeight() - 1);
        // The fill is drawn before the border so the border stays visible on top of it.
        canvas.drawRoundRect(rect, Constants.RADIUS, Constants.RADIUS, backgroundPaint);
        canvas.drawRoundRect(rect, Constants.RADIUS, Constants.RADIUS, borderPaint);
        // 文字画在上半部分(下半部分盖住按键本身)
        float textY = getHeight() * 0.3f + TypefaceUtils.getReferenceCharHeight(textPaint) / 2f;
        // With centre alignment x is the midpoint; textY puts the character's middle 30% of the
        // way down, so a 176 px preview puts it 52.8 px down.
        canvas.drawText(label, getWidth() / 2f, textY, textPaint);
    }
}
