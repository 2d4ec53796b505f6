package com.lorvatix.mobile.sipkeyboard;

/**
 * These are the pages a keyboard can switch between.
 */
public enum SIPSubKeyboardType {
    /**
     * Letter keyboard
     */
    SUB_KEYBOARD_TYPE_LETTER,
    /**
     * Number keyboard
     */
    SUB_KEYBOARD_TYPE_NUMBER,
    /**
     * Symbol keyboard
     */
    SUB_KEYBOARD_TYPE_SYMBOL
}
