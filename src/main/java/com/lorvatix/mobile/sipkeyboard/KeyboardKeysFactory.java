/*
 * Builds the keys for one keyboard layout, one Key for each entry of the layout's keyCodes. For
 * each index, get reads position, size and gaps from the layout's parallel arrays. It derives
 * label, icons, text size, text color, flags and background pair from the key code and layout
 * type, with separate tables when isCompleteKeyboard2 is true. The background pairs sit in static
 * fields that every constructor call rebuilds. Keys built earlier keep the arrays that were
 * current when they were made.
 */
package com.lorvatix.mobile.sipkeyboard;

import static com.lorvatix.mobile.sipkeyboard.KeyboardParameters.*;

import android.graphics.drawable.Drawable;

import com.lorvatix.mobile.utils.DrawableUtils;
import com.lorvatix.mobile.utils.Supplier;

import java.util.ArrayList;
import java.util.List;

/**
 * 键盘按键生成工厂
 *
 */
public class KeyboardKeysFactory implements Supplier<List<Key>> {

    /**
     * 当前的键盘布局
     */
    private final KeyboardLayout keyboardLayout;

    /**
     * 按键背景
     */
    private static Drawable[] normalBackgrounds;
    /**
     * Shared by all instances and replaced by each constructor call. Each array holds the idle
     * drawable at 0 and the pressed one at 1, the order Key uses to pick by state.
     */
    private static Drawable[] numberBackgrounds;
    private static Drawable[] functionBackgrounds;
    private static Drawable[] switchBackgrounds;
    private static Drawable[] spaceBackgrounds;

    /**
     * Counterparts used when the layout reports isCompleteKeyboard2.
     */
    private static Drawable[] normalBackgrounds2;
    private static Drawable[] numberBackgrounds2;
    private static Drawable[] functionBackgrounds2;
    private static Drawable[] switchBackgrounds2;
    private static Drawable[] spaceBackgrounds2;

    public KeyboardKeysFactory(KeyboardLayout keyboardLayout) {
        this.keyboardLayout = keyboardLayout;
        normalBackgrounds = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_BACKGROUND_TOP, COLOR_NORMAL_BACKGROUND_BOTTOM),
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_PRESSED_BACKGROUND_TOP, COLOR_NORMAL_PRESSED_BACKGROUND_BOTTOM)
        };
        // Same idle colors as the normal pair; only the pressed drawable differs.
        numberBackgrounds = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_BACKGROUND_TOP, COLOR_NORMAL_BACKGROUND_BOTTOM),
                DrawableUtils.makeShapeDrawable(COLOR_NUMBER_PRESSED_BACKGROUND_TOP, COLOR_NUMBER_PRESSED_BACKGROUND_BOTTOM)
        };
        functionBackgrounds = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_FUNCTION_BACKGROUND_TOP, COLOR_FUNCTION_BACKGROUND_BOTTOM),
                DrawableUtils.makeShapeDrawable(COLOR_FUNCTION_PRESSED_BACKGROUND_TOP, COLOR_FUNCTION_PRESSED_BACKGROUND_BOTTOM)
        };
        switchBackgrounds = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_TOP, COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_BOTTOM),
                DrawableUtils.makeShapeDrawable(COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_TOP,
                        COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_BOTTOM)
        };
        // Same colors as normalBackgrounds, but separate drawable objects.
        spaceBackgrounds = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_BACKGROUND_TOP, COLOR_NORMAL_BACKGROUND_BOTTOM),
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_PRESSED_BACKGROUND_TOP, COLOR_NORMAL_PRESSED_BACKGROUND_BOTTOM)
        };

        normalBackgrounds2 = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_BACKGROUND_TOP2, COLOR_NORMAL_BACKGROUND_BOTTOM2),
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_PRESSED_BACKGROUND_TOP2, COLOR_NORMAL_PRESSED_BACKGROUND_BOTTOM2)
        };
        numberBackgrounds2 = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_BACKGROUND_TOP2, COLOR_NORMAL_BACKGROUND_BOTTOM2),
                DrawableUtils.makeShapeDrawable(COLOR_NUMBER_PRESSED_BACKGROUND_TOP2, COLOR_NUMBER_PRESSED_BACKGROUND_BOTTOM2)
        };
        functionBackgrounds2 = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_FUNCTION_BACKGROUND_TOP2, COLOR_FUNCTION_BACKGROUND_BOTTOM2),
                DrawableUtils.makeShapeDrawable(COLOR_FUNCTION_PRESSED_BACKGROUND_TOP2, COLOR_FUNCTION_PRESSED_BACKGROUND_BOTTOM2)
        };
        switchBackgrounds2 = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_TOP2, COLOR_SWITCH_ALPHA_SYMBOL_BACKGROUND_BOTTOM2),
                DrawableUtils.makeShapeDrawable(COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_TOP2,
                        COLOR_SWITCH_ALPHA_SYMBOL_PRESSED_BACKGROUND_BOTTOM2)
        };
        // Both entries use the idle colors, so second-keyboard space and panda keys look the same
        // pressed and unpressed.
        spaceBackgrounds2 = new Drawable[] {
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_BACKGROUND_TOP2, COLOR_NORMAL_BACKGROUND_BOTTOM2),
                DrawableUtils.makeShapeDrawable(COLOR_NORMAL_BACKGROUND_TOP2, COLOR_NORMAL_BACKGROUND_BOTTOM2)
        };
    }

    /**
     * 生成按键列表
     *
     * @return 按键列表
     */
    @Override
    public List<Key> get() {
        // Each call makes new Key objects, so pressed state and later label changes are not shared
        // between lists, though the background arrays are.
        final List<Key> keys = new ArrayList<>();

        // keyCodes sets the key count. Every other layout array read by the helpers must be at
        // least as long, or the lookup throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < keyboardLayout.keyCodes.length; index++) {
            Key key = new Key(keyX(index), keyY(index), keyWidth(index), keyHeight(index),
                    horizontalGap(index), verticalGap(index), keyLabel(index), keyNormalIcon(index),
                    keyPressIcon(index), keyTextSize(index), keyTextColor(index), keyFlag(index),
                    keyCode(index), keyBackgrounds(index));
            keys.add(key);
        }

        return keys;
    }

    private int keyCode(int id) {
        return keyboardLayout.keyCodes[id];
    }

    private float keyX(int id) {
        return keyboardLayout.keyXCoordinates[id];
    }

    private float keyY(int id) {
        return keyboardLayout.keyYCoordinates[id];
    }

    private float keyWidth(int id) {
        return keyboardLayout.keyWidths[id];
    }

    private float keyHeight(int id) {
        return keyboardLayout.keyHeights[id];
    }

    private int horizontalGap(int id) {
        return keyboardLayout.horizontalGaps[id];
    }

    private int verticalGap(int id) {
        return keyboardLayout.verticalGaps[id];
    }

    /**
     * The label comes only from printableCode, so keys that get null there carry no text and rely
     * on the icons below.
     */
    private String keyLabel(int id) {
        return Constants.printableCode(keyCode(id));
    }

    /**
     * 获取key的normolIcon值
     */
    private String keyNormalIcon(int id) {
        // Index 0 of each icon pair is the normal icon. Only the branch for the layout's keyboard
        // set is searched, so CODE_CAPSLOCK gets an icon only outside the second complete keyboard
        // and CODE_CAPSLOCK2 only inside it. Every other code gets null.
        if (keyboardLayout.isCompleteKeyboard2()) {
            switch (keyboardLayout.keyCodes[id]) {
                case Constants.CODE_DELETE:
                    return KeyboardParameters.delectIcon2[0];
                case Constants.CODE_DIGITAL_DELETE:
                    return KeyboardParameters.digital2[0];
                case Constants.CODE_CAPSLOCK2:
                    return KeyboardParameters.capslockIcon2[0];
                case Constants.CODE_SPACE2:
                    // The letter layout uses the small space icon; any other type in this branch
                    // uses the big one.
                    if (keyboardLayout.keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER) {
                        return KeyboardParameters.smallSpace2[0];
                    } else {
                        return KeyboardParameters.bigSpace2[0];
                    }
                default:
                    return null;
            }
        } else {
            switch (keyboardLayout.keyCodes[id]) {
                case Constants.CODE_DELETE:
                    return KeyboardParameters.delectIcon[0];
                case Constants.CODE_DIGITAL_DELETE:
                    return KeyboardParameters.digital[0];
                case Constants.CODE_CAPSLOCK:
                    return KeyboardParameters.capslockIcon[0];
                default:
                    return null;
            }
        }
    }

    /**
     * 获取key的pressIcon值
     */
    private String keyPressIcon(int id) {
        // Mirrors keyNormalIcon with index 1, so a key gets both icons or neither.
        if (keyboardLayout.isCompleteKeyboard2()) {
            switch (keyboardLayout.keyCodes[id]) {
                case Constants.CODE_DELETE:
                    return KeyboardParameters.delectIcon2[1];
                case Constants.CODE_DIGITAL_DELETE:
                    return KeyboardParameters.digital2[1];
                case Constants.CODE_CAPSLOCK2:
                    return KeyboardParameters.capslockIcon2[1];
                case Constants.CODE_SPACE2:
                    if (keyboardLayout.keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER) {
                        return KeyboardParameters.smallSpace2[1];
                    } else {
                        return KeyboardParameters.bigSpace2[1];
                    }
                default:
                    return null;
            }
        } else {
            switch (keyboardLayout.keyCodes[id]) {
                case Constants.CODE_DELETE:
                    return KeyboardParameters.delectIcon[1];
                case Constants.CODE_DIGITAL_DELETE:
                    return KeyboardParameters.digital[1];
                case Constants.CODE_CAPSLOCK:
                    return KeyboardParameters.capslockIcon[1];
                default:
                    return null;
            }
        }
    }

    /**
     * 获取字符键盘按键文字大小
     */
    private int keyTextSize(int id) {
        // Sizes are the unscaled values Key later passes to spToPx. On the second complete
        // keyboard, the switch keys get 16 and other keys get a size by layout type, e.g. 22 on
        // the letter layout. A type outside those three falls through to the shared table below.
        if (keyboardLayout.isCompleteKeyboard2()) {
            int keyCode = keyCode(id);

            //键盘切换处的文字大小
            if (keyCode == Constants.CODE_SWITCH_ALPHA_SYMBOL2
                    || keyCode == Constants.CODE_1232
                    || keyCode == Constants.CODE_BACK2) {
                return 16;
            } else if (keyboardLayout.keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER) {
                return 22;
            } else if (keyboardLayout.keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER) {
                return 24;
            } else if (keyboardLayout.keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL) {
                return 20;
            }
        }


        // Shared table: enter and space get 18, the three first-keyboard switch keys 21, and
        // everything else 24, e.g. the digit '1' (code 49).
        int keyCode = keyCode(id);
        switch (keyCode) {
            case Constants.CODE_ENTER:
                return 18;
            case Constants.CODE_SPACE:
                return 18;
            case Constants.CODE_123:
            case Constants.CODE_BACK:
            case Constants.CODE_SWITCH_ALPHA_SYMBOL:
                return 21;
            default:
                return 24;
        }
    }

    /**
     * 获取按键文字颜色
     */
    private int keyTextColor(int id) {
        // The number keyboard is detected by its code count matching
        // NumberKeyboard.NUMBERKEYBOARD_CODES, not by keyboardType, so any layout with that many
        // keys takes this branch.
        if (keyboardLayout.keyCodes.length == NumberKeyboard.NUMBERKEYBOARD_CODES.length) {
            if (Constants.CODE_BACK == keyCode(id)) {
                return KEY_LOGO_TEXT_COLOR;
            } else {
                return DIGITAL_KEY_TEXT_COLOR;
            }
        } else {
            // Second-keyboard switch keys share one color, and enter has its own. Other special
            // keys, such as delete, fall to KEY_TEXT_COLOR.
            switch (keyCode(id)) {
                case Constants.CODE_ENTER:
                    return KEY_ENTER_TEXT_COLOR;
                case Constants.CODE_SPACE:
                case Constants.CODE_BACK:
                case Constants.CODE_123:
                case Constants.CODE_SWITCH_ALPHA_SYMBOL:
                    return KEY_LOGO_TEXT_COLOR;
                case Constants.CODE_SWITCH_ALPHA_SYMBOL2:
                case Constants.CODE_1232:
                case Constants.CODE_BACK2:
                    return KEY_TOP2_TEXT_COLOR;
                default:
                    return KEY_TEXT_COLOR;
            }
        }
    }

    /**
     * Ignores id: every key gets all three flags, value 7, the same as Key.FLAG_DEFAULT.
     */
    private int keyFlag(int id) {
        return Key.FLAG_SHOW_PREVIEW | Key.FLAG_TOUCH_FEEDBACK | Key.FLAG_CLICK_SOUND;
    }

    /**
     * Returns the static arrays themselves, so all keys of one kind share the same two Drawable
     * objects.
     */
    private Drawable[] keyBackgrounds(int index) {
        int keyCode = keyCode(index);

        // Second-keyboard layouts never reach the switch below, so codes not listed here, such as
        // CODE_CAPSLOCK2, take the number or normal pair.
        if (keyboardLayout.isCompleteKeyboard2()) {
            switch (keyCode) {
                case Constants.CODE_SWITCH_ALPHA_SYMBOL2:
                case Constants.CODE_1232:
                case Constants.CODE_BACK2:
                    return switchBackgrounds2;
                case Constants.CODE_DIGITAL_DELETE:
                case Constants.CODE_DELETE:
                    return functionBackgrounds2;
                case Constants.CODE_SPACE2:
                case Constants.CODE_PANDA:
                    return spaceBackgrounds2;
                default: {
                    if (keyboardLayout.keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER) {
                        return numberBackgrounds2;
                    } else {
                        return normalBackgrounds2;
                    }
                }
            }
        }

        switch (keyCode) {
            case Constants.CODE_CAPSLOCK:
            case Constants.CODE_DIGITAL_DELETE:
            case Constants.CODE_DELETE:
            case Constants.CODE_PANDA:
                return functionBackgrounds;
            case Constants.CODE_SWITCH_ALPHA_SYMBOL:
            case Constants.CODE_BACK:
            case Constants.CODE_123:
                return switchBackgrounds;
            case Constants.CODE_SPACE:
                return spaceBackgrounds;
            default: {
                // Plain keys on the number layouts get numberBackgrounds, which look the same when
                // idle but use a different pressed color. CODE_ENTER also lands in this default,
                // since it has no case.
                if (keyboardLayout.keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER
                        || keyboardLayout.keyboardType == FinalKeyboardType.NUMBER_KEYBOARD) {
                    return numberBackgrounds;
                }
                return normalBackgrounds;
            }
        }
    }

}
