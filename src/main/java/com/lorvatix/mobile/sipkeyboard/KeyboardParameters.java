/*
 * Holds the static data that keyboard layouts are built from: colour and text-size constants, PNG
 * icons drawn once when the class loads and kept as Base64 strings, and six layouts. Each layout
 * has five parallel arrays giving every key's code, x, y, width and height as fractions of the
 * keyboard size. Entry i of each array describes the same key, so within a layout the arrays must
 * keep equal length and matching order. Callers turn fractions into pixels with fractionsToValues
 * and get per-key gap arrays from each layout's gap methods, which all go through the shared gaps
 * helper.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 键盘参数: 颜色, 文字大小, 按键图标, 以及各键盘的按键code和位置.
 * 位置与大小都是键盘宽(x, 宽)或高(y, 高)的比例, 由fractionsToValues换算成像素.
 * 每个键盘中按键的顺序就是KeyUtils按触摸位置算出的索引顺序.
 */
public final class KeyboardParameters {

    /**
     * Every member is static, so no instance is ever created.
     */
    private KeyboardParameters() {
    }

    /* ---------------- 颜色 ---------------- */

    /**
     * 键盘背景色
     */
    public static final int KEYBOARD_BACKGROUND_COLOR = 0xFFD2D5DB;
    /**
     * 样式2按键区域(顶部区域以下)的背景色
     */
    public static final int KEYBOARD_BACKGROUND_DOWN_COLOR = 0xFFEEF0F3;
    /**
     * 样式2顶部分隔线颜色
     */
    public static final int KEYBOARD_TOPLINE_COLOR = 0xFFC3C8D0;
    /**
     * 空格键边框颜色
     */
    public static final int COLOR_BACKGROUND_BORDER = 0xFF9AA1AB;

    // 样式1按键背景
    public static final int COLOR_NORMAL_BACKGROUND_TOP = 0xFFFFFFFF;
    /**
     * Colours come in TOP/BOTTOM pairs for each key kind and state, and in this set each pair
     * holds equal top and bottom values.
     */
    public static final int COLOR_NORMAL_BACKGROUND_BOTTOM = 0xFFFFFFFF;
    public static final int COLOR_NORMAL_PRESSED_BACKGROUND_TOP = 0xFFB9BEC6;
    public static final int COLOR_NORMAL_PRESSED_BACKGROUND_BOTTOM = 0xFFB9BEC6;
    public static final int COLOR_NUMBER_PRESSED_BACKGROUND_TOP = 0xFFC4C9D1;
    public static final int COLOR_NUMBER_PRESSED_BACKGROUND_BOTTOM = 0xFFC4C9D1;
    public static final int COLOR_FUNCTION_BACKGROUND_TOP = 0xFFABB2BC;
    public static final int COLOR_FUNCTION_BACKGROUND_BOTTOM = 0xFFABB2BC;
    public static final int COLOR_FUNCTION_PRESSED_BACKGROUND_TOP = 0xFFFFFFFF;
    public static final int COLOR_FUNCTION_PRESSED_BACKGROUND_BOTTOM = 0xFFFFFFFF;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_TOP = 0xFFABB2BC;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_BOTTOM = 0xFFABB2BC;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_TOP = 0xFFFFFFFF;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_BOTTOM = 0xFFFFFFFF;

    // 样式2按键背景
    public static final int COLOR_NORMAL_BACKGROUND_TOP2 = 0xFFFFFFFF;
    /**
     * Uses the style 1 names with a 2 suffix, and top and bottom again match within each pair.
     */
    public static final int COLOR_NORMAL_BACKGROUND_BOTTOM2 = 0xFFFFFFFF;
    public static final int COLOR_NORMAL_PRESSED_BACKGROUND_TOP2 = 0xFFD6DAE0;
    public static final int COLOR_NORMAL_PRESSED_BACKGROUND_BOTTOM2 = 0xFFD6DAE0;
    public static final int COLOR_NUMBER_PRESSED_BACKGROUND_TOP2 = 0xFFDDE1E6;
    public static final int COLOR_NUMBER_PRESSED_BACKGROUND_BOTTOM2 = 0xFFDDE1E6;
    public static final int COLOR_FUNCTION_BACKGROUND_TOP2 = 0xFFD6DAE0;
    public static final int COLOR_FUNCTION_BACKGROUND_BOTTOM2 = 0xFFD6DAE0;
    public static final int COLOR_FUNCTION_PRESSED_BACKGROUND_TOP2 = 0xFFFFFFFF;
    public static final int COLOR_FUNCTION_PRESSED_BACKGROUND_BOTTOM2 = 0xFFFFFFFF;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_TOP2 = 0xFFE4E7EB;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_BOTTOM2 = 0xFFE4E7EB;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_TOP2 = 0xFFFFFFFF;
    public static final int COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_BOTTOM2 = 0xFFFFFFFF;

    // 文字颜色
    public static final int KEY_TEXT_COLOR = 0xFF1F2329;
    /**
     * Pressed text has its own constant, and the enter and logo colours come in plain and
     * 2-suffixed forms that hold equal values here.
     */
    public static final int DIGITAL_KEY_TEXT_COLOR = 0xFF1F2329;
    public static final int KEY_PRESSED_TEXT_COLOR = 0xFF000000;
    public static final int KEY_TOP2_TEXT_COLOR = 0xFF2F6FE0;
    public static final int KEY_ENTER_TEXT_COLOR = 0xFF2F6FE0;
    public static final int KEY_ENTER2_TEXT_COLOR = 0xFF2F6FE0;
    public static final int KEY_LOGO_TEXT_COLOR = 0xFF5B6470;
    public static final int KEY_LOGO2_TEXT_COLOR = 0xFF5B6470;

    /* ---------------- 文字大小(sp) ---------------- */

    /**
     * 样式2顶部标题文字大小, 由KeyboardModel.setTitleAttribute修改
     */
    public static int KEY_TEXT_LOGO2_SIZE = 16;
    /**
     * 样式2完成按钮文字大小, 由KeyboardModel.setDoneKeyAttribute修改
     */
    public static int KEY_TEXT_ENTER2_SIZE = 16;

    /* ---------------- 图标(png的base64数据, [0]正常, [1]按下) ---------------- */

    /**
     * 占位图标: 每种一个实心圆角矩形, 颜色区分种类(删除, 大写, 空格)和状态(正常, 按下)
     */
    private static final int[][] ICON_COLORS = {
            {0xFFE05A4F, 0xFF8E2A22},
            {0xFF3D8BD9, 0xFF1A4A7A},
            {0xFF8C96A3, 0xFF3F4650},
    };
    /**
     * These are row indexes into ICON_COLORS. Column 0 is the normal colour and column 1 the
     * pressed one, which gives the [0]/[1] order of every icon array.
     */
    private static final int ICON_DELETE = 0;
    private static final int ICON_CAPSLOCK = 1;
    private static final int ICON_SPACE = 2;

    /**
     * Static initializers run in textual order when the class loads, so ICON_COLORS must stay
     * above these fields or icons would read a null array. Width is height times ratio, truncated:
     * 48 × 1.7 = 81.6 gives an 81 × 48 icon.
     */
    public static final String[] delectIcon = icons(ICON_DELETE, 48, 1.7f);
    /**
     * Draws its own bitmaps with the same arguments as delectIcon, so the two arrays hold equal
     * strings but are separate objects.
     */
    public static final String[] digital = icons(ICON_DELETE, 48, 1.7f);
    public static final String[] capslockIcon = icons(ICON_CAPSLOCK, 48, 1f);
    public static final String[] delectIcon2 = icons(ICON_DELETE, 48, 1.662f);
    public static final String[] digital2 = icons(ICON_DELETE, 48, 1.662f);
    public static final String[] capslockIcon2 = icons(ICON_CAPSLOCK, 48, 1.2222f);
    /**
     * Space icons use a 24 px height with wide ratios: 24 × 6.8581 ≈ 164.59 truncates to 164 px.
     * For bigSpace2, 24 × 11.074 ≈ 265.78 gives 265 px.
     */
    public static final String[] smallSpace2 = icons(ICON_SPACE, 24, 6.8581f);
    public static final String[] bigSpace2 = icons(ICON_SPACE, 24, 11.074f);

    /**
     * 画出一对图标(正常, 按下)
     */
    private static String[] icons(int kind, int height, float widthHeightRatio) {
        // The cast truncates toward zero. A product below 1 would give width 0, which
        // Bitmap.createBitmap rejects with an exception.
        int width = (int) (height * widthHeightRatio);
        // Each call encodes two fresh PNGs, so every public icon field costs two bitmap draws at
        // class load.
        return new String[] {
                drawIcon(width, height, ICON_COLORS[kind][0]),
                drawIcon(width, height, ICON_COLORS[kind][1])
        };
    }

    private static String drawIcon(int w, int h, int color) {
        // ARGB_8888 keeps an alpha channel, so the area outside the rounded corners stays
        // transparent in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The corner radius is a quarter of the height on both axes, so a 48 px tall icon gets 12
        // px corners.
        new Canvas(bitmap).drawRoundRect(0, 0, w, h, h / 4f, h / 4f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output. Compressing must
        // come before recycle, because a recycled bitmap can no longer be read.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT would insert, giving one
        // continuous string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /* ---------------- 按键位置 ---------------- */

    /**
     * 顶部区域(标题, 完成按钮, 样式2的切换键)的高度比例; 按键区在它下面分成四行
     */
    private static final float TOP = 0.1587f;
    /**
     * The area below TOP splits into four equal rows: (1 − 0.1587) / 4 = 0.210325 of the height
     * each.
     */
    private static final float ROW = (1f - TOP) / 4;
    /**
     * Row tops are Y0 = 0.1587, Y1 ≈ 0.3690, Y2 ≈ 0.5794 and Y3 ≈ 0.7897, and Y3 + ROW reaches 1,
     * the bottom edge.
     */
    private static final float Y0 = TOP;
    private static final float Y1 = TOP + ROW;
    private static final float Y2 = TOP + 2 * ROW;
    private static final float Y3 = TOP + 3 * ROW;
    /**
     * 数字区一列的宽度比例
     */
    private static final float THIRD = 1f / 3;
    /**
     * 样式2顶部切换键的宽度比例
     */
    private static final float TAB = 0.1387f;
    /**
     * 按键间距占键盘宽(高)的比例
     */
    private static final float HORIZONTAL_GAP = 0.012f;
    /**
     * The vertical gap is a fraction of the height and the horizontal gap a fraction of the width,
     * and gaps truncates both to whole pixels.
     */
    private static final float VERTICAL_GAP = 0.03f;

    /**
     * 把比例换算成像素值
     */
    public static float[] fractionsToValues(int size, float[] fractions) {
        // Pixels are size × fraction with no rounding, so on a 1080 px wide keyboard 0.15 becomes
        // 162.0. The result is a new array of the same length, and an empty input gives an empty
        // array.
        float[] values = new float[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            values[i] = size * fractions[i];
        }
        return values;
    }

    private static int[] gaps(int count, int size, float fraction) {
        // The array has one entry per key, all equal. With width 1080 and HORIZONTAL_GAP the value
        // is (int) 12.96 = 12.
        int[] gaps = new int[count];
        Arrays.fill(gaps, (int) (size * fraction));
        return gaps;
    }

    /**
     * 字符键盘(样式1)字母页: 10, 9, 9, 3 个按键的四行; 空格键只作展示, 不可输入
     */
    public static final class Qwerty123Keyboard {

        /**
         * 31 codes in rows of 10, 9, 9 and 3. Index i here must match index i in the four geometry
         * arrays below.
         */
        public static final int[] QWERTY123_CODES = {
                'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
                'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
                Constants.CODE_CAPSLOCK, 'z', 'x', 'c', 'v', 'b', 'n', 'm', Constants.CODE_DELETE,
                Constants.CODE_SWITCH_ALPHA_SYMBOL, Constants.CODE_SPACE, Constants.CODE_ENTER,
        };

        /**
         * The second row starts half a key in (0.05) and spans 0.05 to 0.95. Rows three and four
         * end at exactly 1.0, for example delete at 0.85 plus width 0.15.
         */
        public static final float[] QWERTY123_COORDINATES_X = {
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.05f, 0.15f, 0.25f, 0.35f, 0.45f, 0.55f, 0.65f, 0.75f, 0.85f,
                0.0f, 0.15f, 0.25f, 0.35f, 0.45f, 0.55f, 0.65f, 0.75f, 0.85f,
                0.0f, 0.25f, 0.75f,
        };

        /**
         * Y values come from the shared row tops, so changing TOP moves every row of every layout
         * at once.
         */
        public static final float[] QWERTY123_COORDINATES_Y = {
                Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0,
                Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1,
                Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2,
                Y3, Y3, Y3,
        };

        /**
         * The 0.15-wide capslock and delete keys make row three sum to 1.0: 0.15 + 7 × 0.1 + 0.15.
         * Row two sums to 0.9 and is centred by its 0.05 offset.
         */
        public static final float[] QWERTY123_WIDTHS = {
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.15f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.15f,
                0.25f, 0.5f, 0.25f,
        };

        /**
         * Every key is one ROW high, so each row fills its band from Yn to the next row top.
         */
        public static final float[] QWERTY123_HEIGHTS = {
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW,
        };

        /**
         * The gap array length follows the code count, so adding a key to the layout lengthens it
         * automatically.
         */
        public static int[] qwerty123HorizontalGaps(int keyboardWidth) {
            return gaps(QWERTY123_CODES.length, keyboardWidth, HORIZONTAL_GAP);
        }

        public static int[] qwerty123VerticalGaps(int keyboardHeight) {
            return gaps(QWERTY123_CODES.length, keyboardHeight, VERTICAL_GAP);
        }
    }

    /**
     * 数字键盘, 也是字符键盘(样式1)的数字页(按键位置相同, 按键code不同)
     */
    public static final class NumberKeyboard {

        /**
         * A 3 × 4 grid of 12 keys. Both code arrays of this class share the same coordinate, size
         * and gap arrays.
         */
        public static final int[] NUMBERKEYBOARD_CODES = {
                '1', '2', '3',
                '4', '5', '6',
                '7', '8', '9',
                Constants.CODE_PANDA, '0', Constants.CODE_DIGITAL_DELETE,
        };

        /**
         * 字符键盘中的数字页: 左下角是返回字母键盘的按键
         */
        public static final int[] SUB_NUMBERKEYBOARD_CODES = {
                '1', '2', '3',
                '4', '5', '6',
                '7', '8', '9',
                Constants.CODE_BACK, '0', Constants.CODE_DIGITAL_DELETE,
        };

        /**
         * Columns start at 0, 1/3 and 2/3 and are 1/3 wide, so the right column ends at 1.0 with
         * no side margin.
         */
        public static final float[] NUMBERKEYBOARD_COORDINATES_X = {
                0.0f, THIRD, 2 * THIRD,
                0.0f, THIRD, 2 * THIRD,
                0.0f, THIRD, 2 * THIRD,
                0.0f, THIRD, 2 * THIRD,
        };

        public static final float[] NUMBERKEYBOARD_COORDINATES_Y = {
                Y0, Y0, Y0,
                Y1, Y1, Y1,
                Y2, Y2, Y2,
                Y3, Y3, Y3,
        };

        public static final float[] NUMBERKEYBOARD_WIDTHS = {
                THIRD, THIRD, THIRD,
                THIRD, THIRD, THIRD,
                THIRD, THIRD, THIRD,
                THIRD, THIRD, THIRD,
        };

        public static final float[] NUMBERKEYBOARD_HEIGHTS = {
                ROW, ROW, ROW,
                ROW, ROW, ROW,
                ROW, ROW, ROW,
                ROW, ROW, ROW,
        };

        /**
         * Sized from NUMBERKEYBOARD_CODES. SUB_NUMBERKEYBOARD_CODES also has 12 entries, so the
         * gaps fit both pages.
         */
        public static int[] numberkeyboradHorizontalGaps(int keyboardWidth) {
            return gaps(NUMBERKEYBOARD_CODES.length, keyboardWidth, HORIZONTAL_GAP);
        }

        public static int[] numberkeyboradVerticalGaps(int keyboardHeight) {
            return gaps(NUMBERKEYBOARD_CODES.length, keyboardHeight, VERTICAL_GAP);
        }
    }

    /**
     * 字符键盘(样式1)符号页: 最后一个按键是末行空隙中的空格键, 只作展示, 不在触摸索引之内
     */
    public static final class SymbolKeyboard {

        /**
         * 36 codes in rows of 10, 10, 9 and 7. The space is at index 35, even though on screen it
         * sits between '~' and CODE_123.
         */
        public static final int[] SYMBOLKEYBOARD_CODES = {
                '!', '@', '#', '$', '%', '^', '&', '*', '(', ')',
                '-', '_', '=', '+', '[', ']', '{', '}', '\\', '|',
                ';', ':', '\'', '"', ',', '.', '<', '>', Constants.CODE_DELETE,
                '/', '?', '`', '~', Constants.CODE_123, Constants.CODE_BACK, Constants.CODE_SPACE,
        };

        /**
         * The last row by x: four symbols end at 0.4, the space covers 0.4 to 0.65, CODE_123
         * covers 0.65 to 0.8 and CODE_BACK covers 0.8 to 1.0.
         */
        public static final float[] SYMBOLKEYBOARD_COORDINATES_X = {
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.65f, 0.8f, 0.4f,
        };

        public static final float[] SYMBOLKEYBOARD_COORDINATES_Y = {
                Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0,
                Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1,
                Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2,
                Y3, Y3, Y3, Y3, Y3, Y3, Y3,
        };

        public static final float[] SYMBOLKEYBOARD_WIDTHS = {
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.2f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.15f, 0.2f, 0.25f,
        };

        public static final float[] SYMBOLKEYBOARD_HEIGHTS = {
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW,
        };

        /**
         * The gap count includes the trailing space entry, giving 36 values.
         */
        public static int[] symbolkeyboradHorizontalGaps(int keyboardWidth) {
            return gaps(SYMBOLKEYBOARD_CODES.length, keyboardWidth, HORIZONTAL_GAP);
        }

        public static int[] symbolkeyboradVerticalGaps(int keyboardHeight) {
            return gaps(SYMBOLKEYBOARD_CODES.length, keyboardHeight, VERTICAL_GAP);
        }
    }

    /**
     * 字符键盘(样式2)字母页: 顶部两个切换键, 数字行, 三行字母
     */
    public static final class Qwerty123Keyboard2 {

        /**
         * 41 codes: two top keys, then rows of 10 digits, 10 letters, 9 letters plus CODE_SPACE2,
         * and 9 keys ending in delete.
         */
        public static final int[] QWERTY123_CODES = {
                Constants.CODE_1232, Constants.CODE_SWITCH_ALPHA_SYMBOL2,
                '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
                'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
                'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', Constants.CODE_SPACE2,
                Constants.CODE_CAPSLOCK2, 'z', 'x', 'c', 'v', 'b', 'n', 'm', Constants.CODE_DELETE,
        };

        /**
         * The two top keys sit side by side at 0 and TAB, each TAB wide, so together they cover 0
         * to 0.2774 of the width.
         */
        public static final float[] QWERTY123_COORDINATES_X = {
                0.0f, TAB,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.15f, 0.25f, 0.35f, 0.45f, 0.55f, 0.65f, 0.75f, 0.85f,
        };

        /**
         * The top keys start at y 0 and are TOP high, filling the band above Y0 where the key rows
         * begin.
         */
        public static final float[] QWERTY123_COORDINATES_Y = {
                0f, 0f,
                Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0,
                Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1,
                Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2,
                Y3, Y3, Y3, Y3, Y3, Y3, Y3, Y3, Y3,
        };

        /**
         * Rows two to four have ten 0.1-wide keys each, with CODE_SPACE2 in the last slot of the
         * 'a' row. The bottom row uses 0.15-wide end keys as in style 1.
         */
        public static final float[] QWERTY123_WIDTHS = {
                TAB, TAB,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.15f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.15f,
        };

        public static final float[] QWERTY123_HEIGHTS = {
                TOP, TOP,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
        };

        /**
         * The count includes the two top keys, so this returns 41 gaps.
         */
        public static int[] qwerty123HorizontalGaps(int keyboardWidth) {
            return gaps(QWERTY123_CODES.length, keyboardWidth, HORIZONTAL_GAP);
        }

        public static int[] qwerty123VerticalGaps(int keyboardHeight) {
            return gaps(QWERTY123_CODES.length, keyboardHeight, VERTICAL_GAP);
        }
    }

    /**
     * 字符键盘(样式2)数字页: 顶部两个切换键, 3 x 4 数字区
     */
    public static final class NumberKeyboard2 {

        /**
         * 14 codes: two top keys followed by the same 3 × 4 grid as NumberKeyboard, so grid index
         * i there is index i + 2 here.
         */
        public static final int[] NUMBERKEYBOARD_CODES = {
                Constants.CODE_BACK2, Constants.CODE_SWITCH_ALPHA_SYMBOL2,
                '1', '2', '3',
                '4', '5', '6',
                '7', '8', '9',
                Constants.CODE_PANDA, '0', Constants.CODE_DIGITAL_DELETE,
        };

        public static final float[] NUMBERKEYBOARD_COORDINATES_X = {
                0.0f, TAB,
                0.0f, THIRD, 2 * THIRD,
                0.0f, THIRD, 2 * THIRD,
                0.0f, THIRD, 2 * THIRD,
                0.0f, THIRD, 2 * THIRD,
        };

        /**
         * Grid rows use the bands Y0 to Y3, the same as NumberKeyboard, below the top keys at y 0.
         */
        public static final float[] NUMBERKEYBOARD_COORDINATES_Y = {
                0f, 0f,
                Y0, Y0, Y0,
                Y1, Y1, Y1,
                Y2, Y2, Y2,
                Y3, Y3, Y3,
        };

        public static final float[] NUMBERKEYBOARD_WIDTHS = {
                TAB, TAB,
                THIRD, THIRD, THIRD,
                THIRD, THIRD, THIRD,
                THIRD, THIRD, THIRD,
                THIRD, THIRD, THIRD,
        };

        public static final float[] NUMBERKEYBOARD_HEIGHTS = {
                TOP, TOP,
                ROW, ROW, ROW,
                ROW, ROW, ROW,
                ROW, ROW, ROW,
                ROW, ROW, ROW,
        };

        public static int[] numberkeyboradHorizontalGaps(int keyboardWidth) {
            return gaps(NUMBERKEYBOARD_CODES.length, keyboardWidth, HORIZONTAL_GAP);
        }

        public static int[] numberkeyboradVerticalGaps(int keyboardHeight) {
            return gaps(NUMBERKEYBOARD_CODES.length, keyboardHeight, VERTICAL_GAP);
        }
    }

    /**
     * 字符键盘(样式2)符号页: 顶部两个切换键, 四行符号
     */
    public static final class SymbolKeyboard2 {

        /**
         * 36 codes: two top keys, three rows of 10 symbols, and a last row of '`', '~', space and
         * delete.
         */
        public static final int[] SYMBOLKEYBOARD_CODES = {
                Constants.CODE_BACK2, Constants.CODE_1232,
                '!', '@', '#', '$', '%', '^', '&', '*', '(', ')',
                '-', '_', '=', '+', '[', ']', '{', '}', '\\', '|',
                ';', ':', '\'', '"', ',', '.', '<', '>', '/', '?',
                '`', '~', Constants.CODE_SPACE2, Constants.CODE_DELETE,
        };

        public static final float[] SYMBOLKEYBOARD_COORDINATES_X = {
                0.0f, TAB,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.843f,
        };

        public static final float[] SYMBOLKEYBOARD_COORDINATES_Y = {
                0f, 0f,
                Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0, Y0,
                Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1, Y1,
                Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2, Y2,
                Y3, Y3, Y3, Y3,
        };

        /**
         * The last row adds up to the full width: 0.1 + 0.1 + 0.643 + 0.157 = 1.0. Delete starts
         * at 0.843, where the space ends.
         */
        public static final float[] SYMBOLKEYBOARD_WIDTHS = {
                TAB, TAB,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.643f, 0.157f,
        };

        public static final float[] SYMBOLKEYBOARD_HEIGHTS = {
                TOP, TOP,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW, ROW,
                ROW, ROW, ROW, ROW,
        };

        /**
         * As in every layout, there is one gap per code, 36 here.
         */
        public static int[] symbolkeyboradHorizontalGaps(int keyboardWidth) {
            return gaps(SYMBOLKEYBOARD_CODES.length, keyboardWidth, HORIZONTAL_GAP);
        }

        public static int[] symbolkeyboradVerticalGaps(int keyboardHeight) {
            return gaps(SYMBOLKEYBOARD_CODES.length, keyboardHeight, VERTICAL_GAP);
        }
    }
}
