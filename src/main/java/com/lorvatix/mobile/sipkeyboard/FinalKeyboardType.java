package com.lorvatix.mobile.sipkeyboard;

/**
 * @Description: SIP键盘类型(final)
 */
public enum FinalKeyboardType {
    /**
     * 字符键盘字母键盘_1
     */
    COMPLETE_KEYBOARD1_LETTER,

    /**
     * 字符键盘符号键盘_1
     */
    COMPLETE_KEYBOARD1_SYMBOL,

    /**
     * 字符键盘数字键盘_1
     */
    COMPLETE_KEYBOARD1_NUMBER,

    /**
     * 字符键盘字母键盘_2
     */
    COMPLETE_KEYBOARD2_LETTER,

    /**
     * 字符键盘符号键盘_2
     */
    COMPLETE_KEYBOARD2_SYMBOL,

    /**
     * 字符键盘数字键盘_2
     */
    COMPLETE_KEYBOARD2_NUMBER,

    /**
     * 数字键盘
     */
    NUMBER_KEYBOARD
}
