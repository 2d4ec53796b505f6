/*
 * Defines the negative codes used for keys that do not type a character, and turns any key code
 * into the text drawn on the key. Codes of 0 and above are read as characters, so special keys use
 * -1 down to -15. printableCode returns one of three things: a fixed label, null for a key with no
 * text, or the character itself.
 */
package com.lorvatix.mobile.sipkeyboard;

public final class Constants {

    /**
     * Keep these negative and distinct, because printableCode sends any code of 0 or more to its
     * character branch.
     */
    public static final int CODE_PANDA = -1;
    public static final int CODE_CAPSLOCK = -2;
    public static final int CODE_SWITCH_ALPHA_SYMBOL = -3; // 切换字符键盘code
    public static final int CODE_DIGITAL_DELETE = -4; // 数字键盘删除code
    public static final int CODE_DELETE = -5; // 清除code
    public static final int CODE_BACK = -6; // 返回code之一
    public static final int CODE_123 = -7; // 返回code之二
    public static final int CODE_ENTER = -8; // 完成
    public static final int CODE_SPACE = -9; // 空格
    public static final int CODE_SWITCH_ALPHA_SYMBOL2 = -10; // 切换字符键盘code
    public static final int CODE_1232 = -11; // 返回code之二2
    public static final int CODE_BACK2 = -12; // 返回code之一2
    public static final int CODE_SPACE2 = -13; // 空格2
    public static final int CODE_CAPSLOCK2 = -14; // 切换大小写(非大小写切换键盘)
    public static final int CODE_UNSPECIFIED = -15; // 未指定的按键

    public static String printableCode(int primaryCode) {
        switch (primaryCode) {
            case Constants.CODE_SWITCH_ALPHA_SYMBOL: {
                return "#+=";
            }
            case Constants.CODE_CAPSLOCK:
            case Constants.CODE_CAPSLOCK2:
            case Constants.CODE_DELETE:
            case Constants.CODE_DIGITAL_DELETE:
            case Constants.CODE_PANDA:
            case Constants.CODE_SPACE2:
                // Null means no text label; the key factory gives icons to some of these keys
                // instead.
                return null;
            case Constants.CODE_BACK2:
            case Constants.CODE_BACK:
                return "Abc";
            case Constants.CODE_SWITCH_ALPHA_SYMBOL2: {
                return "符";
            }
            case Constants.CODE_1232:
            case Constants.CODE_123:
                return "123";
            case CODE_UNSPECIFIED:
                return "unspec";
            default: {
                // Every code from -1 to -15 has its own case, so this branch only sees codes below
                // -15. Codes 0 to 255 and other valid code points print as the character, e.g. 97
                // gives "a", and larger values use the \U escape.
                if (primaryCode < CODE_SPACE) {
                    return String.format("\\u%02X", primaryCode);
                } else if (primaryCode < 256) {
                    return String.format("%c", primaryCode);
                } else if (Character.isValidCodePoint(primaryCode)) {
                    return String.format("%c", primaryCode);
                } else {
                    return String.format("\\U%05X", primaryCode);
                }
            }
            // Cases after default still match, because a switch jumps by value rather than by
            // order.
            case Constants.CODE_ENTER: {
                return "完成";
            }
            case Constants.CODE_SPACE: {
                return "空格";
            }
        }
    }

    /**
     * 字符键盘按键圆角数值
     */
    public static final float RADIUS = 16;

    /**
     * 封装按键基本参数
     *
     */
    public static final class Color {

        /**
         * 按键透明度
         */
        public static final int ALPHA_OPAQUE = 0xFF;

    }

}
