/*
 * Holds one on-screen key: its box, label, icon data, code, text style, background pair and
 * pressed flag. The constructor insets the given cell by half of each gap to get the drawn
 * position and size, while the rect keeps the whole cell. onPressed and onReleased set the only
 * changing state, and the select methods read it to choose the background, icon and text color.
 * swap trades code and label between two keys, and newKey rebuilds a key from an old one's cell
 * with a new code.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.Swapable;

/**
 * 键盘中的一个按键
 *
 */
public class Key implements Swapable<Key> {

    /**
     * 无标志
     */
    public static final int FLAG_NONE = 0;

    /**
     * 是否显示预览标志
     */
    public static final int FLAG_SHOW_PREVIEW = 1;

    /**
     * 是否显示按下时的背景
     */
    public static final int FLAG_TOUCH_FEEDBACK = 1 << 1;

    /**
     * 是否需要点击按键声音
     */
    public static final int FLAG_CLICK_SOUND = 1 << 2;

    /**
     * 默认标志: 预览, 按下背景, 点击声音
     */
    public static final int FLAG_DEFAULT = 7;

    /**
     * 按键的位置 & 文字的位置
     */
    private final float x, y;

    /**
     * 按键的宽高
     */
    private final float width, height;

    /**
     * 按键的水平 & 垂直间距
     */
    private final int horizontalGap, verticalGap;

    /**
     * 按键的文字大小, 文字颜色
     */
    private int keyTextSize;
    private final int keyTextColor;

    /**
     * 按键的背景 & Flags
     */
    private final Drawable[] backgrounds;
    /**
     * Bit set of the FLAG_ values; only the touch-feedback bit is read in this class.
     */
    private int keyFlag;

    /**
     * 按键区域
     */
    private final Rect rect;

    /**
     * 按键的文字, 图标以及code值
     */
    private String label;
    /**
     * May be null; the key factory sets icons only for delete, digital delete, caps-lock and
     * second-keyboard space keys.
     */
    private String normalIconData;
    private final String pressIconData;
    private int code;

    /**
     * 按键是默认状态(idle)或者已经按下(pressed).
     */
    private boolean pressed;
    /**
     * Used as indexes into backgrounds, so each array needs the idle drawable at 0 and the pressed
     * one at 1.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;

    /**
     * 新建一个无状态(STATE_IDLE)的按键.
     *
     * @param x left的位置
     * @param y top的位置
     * @param width 按键的宽
     * @param height 按键的高
     * @param horizontalGap 按键的水平间距
     * @param verticalGap 按键的垂直间距
     * @param label 按键的文字
     * @param normalIconData 按键的普通图片地址
     * @param pressIconData 按键按下时的图片地址
     * @param keyTextSize 按键文字大小
     * @param keyTextColor 按键的文字颜色
     * @param keyFlag 按键flag
     * @param code 按键的code值
     * @param backgrounds 按键的背景
     */
    public Key(float x, float y, float width, float height, int horizontalGap, int verticalGap, String label,
            String normalIconData, String pressIconData, int keyTextSize, int keyTextColor, int keyFlag,
            int code, Drawable[] backgrounds) {
        this.pressed = false;
        // Integer division halves the gap, so an odd gap of 9 shifts the key by 4. With x = 0,
        // width = 100 and horizontalGap = 10, the key is drawn at x = 5 with width 90.
        this.x = x + (horizontalGap / 2);
        this.y = y + (verticalGap / 2);
        this.keyTextSize = keyTextSize;
        this.keyTextColor = keyTextColor;
        this.code = code;
        this.width = width - horizontalGap;
        this.height = height - verticalGap;
        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;
        this.label = label;
        this.normalIconData = normalIconData;
        this.pressIconData = pressIconData;
        this.keyFlag = keyFlag;
        this.backgrounds = backgrounds;
        // These are the parameters, not the inset fields, so the rect covers the whole cell plus
        // one pixel on the right. For x = 0, y = 0, width = 100 and height = 60 the rect is (0, 0,
        // 101, 60).
        this.rect = new Rect((int) x, (int) y, (int) (x + width + 1), (int) (y + height));
    }

    /**
     * @param oldKey the key to copy.
     * @param code the new code to copy.
     */
    public static Key newKey(Key oldKey, int code) {
        // The constructor insets by the gaps, so it is given the old key's cell, gaps included.
        return new Key(oldKey.x - (oldKey.horizontalGap / 2), oldKey.y - (oldKey.verticalGap / 2),
                oldKey.width + oldKey.horizontalGap, oldKey.height + oldKey.verticalGap, oldKey.horizontalGap,
                oldKey.verticalGap, Constants.printableCode(code), oldKey.normalIconData,
                oldKey.pressIconData,
                oldKey.keyTextSize, oldKey.keyTextColor, oldKey.keyFlag, code, oldKey.backgrounds);
    }

    /**
     * 按键的x位置.
     */
    public float getX() {
        return x;
    }

    /**
     * 按键的y位置.
     */
    public float getY() {
        return y;
    }

    /**
     * 选择最适合的背景.
     */
    public Drawable selectBackgroundDrawable(boolean showPressed) {
        int pressed = this.pressed ? STATE_PRESSED : STATE_IDLE;
        // The pressed drawable is used only when the key has FLAG_TOUCH_FEEDBACK and the caller
        // asks for the pressed look; otherwise index 0 is returned even while pressed.
        if (isNeedTouchFeedback() && showPressed) {
            return backgrounds[pressed];
        } else {
            return backgrounds[0];
        }
    }

    /**
     * 选择合适的图标
     */
    public String selectIcon(boolean showPressedState, boolean isUpper) {
        // Caps-lock keys ignore showPressedState and swap their icons while isUpper is true: an
        // unpressed caps-lock key in upper case shows the press icon, and a pressed one shows the
        // normal icon.
        if (getCode() == Constants.CODE_CAPSLOCK || getCode() == Constants.CODE_CAPSLOCK2) {
            if (isUpper) {
                return isPressed() ? getNormalIcon() : getPressIcon();
            } else {
                return isPressed() ? getPressIcon() : getNormalIcon();
            }
        } else if (isPressed() && showPressedState) {
            return getPressIcon();
        } else {
            return getNormalIcon();
        }
    }

    /**
     * 按键的宽
     */
    public float getWidth() {
        return width;
    }

    /**
     * 按键的高
     */
    public float getHeight() {
        return height;
    }

    /**
     * 按键的label.
     *
     * @return 按键文字.
     */
    public String getLabel() {
        return label;
    }

    public void setNormalIcon(String normalIcon) {
        this.normalIconData = normalIcon;
    }

    /**
     * 获取正常显示时的图标
     *
     * @return 图标data
     */
    public String getNormalIcon() {
        return normalIconData;
    }

    /**
     * 获取按下时的图标
     *
     * @return 图标data
     */
    public String getPressIcon() {
        return pressIconData;
    }

    /**
     * 选择合适的TypeFace.
     */
    public Typeface selectTypeface() {
        return Typeface.DEFAULT;
    }

    /**
     * 选择合适的TextSize.
     */
    public int selectTextSize(Context context) {
        // keyTextSize holds the unscaled value passed to DisplayUtils.spToPx, so setKeyTextSize
        // changes what the next call returns.
        return DisplayUtils.spToPx(context, keyTextSize);
    }

    /**
     * 选择合适的TextColor.
     */
    public int selectTextColor() {
        // While pressed, every key uses the shared pressed color instead of its own.
        return isPressed() ? KeyboardParameters.KEY_PRESSED_TEXT_COLOR
                : keyTextColor;
    }

    /**
     * 获取按键文字颜色
     */
    public int getKeyTextColor() {
        return keyTextColor;
    }

    /**
     * 获取该按键的code值
     *
     * @return code值
     */
    public int getCode() {
        return code;
    }

    /**
     * 设置按键的文本, 用于大小写切换.
     *
     * @param label 按键上的字符.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * 设置按键为按下状态.
     */
    public void onPressed() {
        this.pressed = true;
    }

    /**
     * 现在是否是按下状态?
     *
     * @return 如果是, 返回true.
     */
    public boolean isPressed() {
        return pressed;
    }

    /**
     * 设置按键为无状态.
     */
    public void onReleased() {
        this.pressed = false;
    }

    /**
     * 获取透明度, (255).
     *
     * @return 透明度.
     */
    public int getAlpha() {
        return Constants.Color.ALPHA_OPAQUE;
    }

    /**
     * 是否需要在点击按键时有反馈
     */
    public boolean isNeedTouchFeedback() {
        // FLAG_TOUCH_FEEDBACK is bit value 2; FLAG_DEFAULT, 7, has all three bits set, so it
        // passes.
        return (keyFlag & FLAG_TOUCH_FEEDBACK) > 0;
    }

    /**
     * 返回是否是enter键.
     */
    public boolean isEnterKey() {
        return code == Constants.CODE_ENTER;
    }

    /**
     * 返回是否是切换到数字/符号键盘的按键
     */
    public boolean isSwitchAlphaSymbol() {
        // Matches only -3; CODE_SWITCH_ALPHA_SYMBOL2 returns false.
        return code == Constants.CODE_SWITCH_ALPHA_SYMBOL;
    }

    /**
     * 返回是否是空格键
     */
    public boolean isSpace() {
        // Matches only CODE_SPACE; CODE_SPACE2 returns false.
        return code == Constants.CODE_SPACE;
    }

    /**
     * 返回是否是数字键
     */
    public boolean isNumber() {
        // 48 to 57 are the character codes of '0' to '9'.
        return code > 47 && code < 58;
    }

    /**
     * 返回rect.
     *
     * @return the rect.
     */
    public Rect getRect() {
        return rect;
    }

    /**
     * 返回水平间距.
     *
     * @return 水平间距.
     */
    public int getHorizontalGap() {
        return horizontalGap;
    }

    /**
     * 返回按键文字大小值.
     *
     * @return 文字大小值.
     */
    public int getKeyTextSize() {
        return keyTextSize;
    }

    /**
     * 设置按键文字大小.
     *
     * @param keyTextSize 文字大小值.
     */
    public void setKeyTextSize(int keyTextSize) {
        this.keyTextSize = keyTextSize;
    }

    @Override
    public String toString() {
        return "[Code: " + code + " label: " + label + "]";
    }

    @Override
    public void swap(Key other) {
        // Only code and label move. Position, size, icons, backgrounds and pressed state stay with
        // each key, so two keys trade what they type and keep their places.
        final int code = this.code;
        this.code = other.code;
        other.code = code;
        final String label = this.label;
        this.label = other.label;
        other.label = label;
    }
}
