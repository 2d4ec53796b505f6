package com.lorvatix.mobile.sipkeyboard;

/**
 * This sets the overall keyboard layout, one of two full styles or the number pad.
 */
public enum SIPKeyboardType {
    /**
     * Complete keyboard style1
     */
    SIP_KEYBOARD_TYPE_COMPLETE1,
    /**
     * Complete keyboard style2
     */
    SIP_KEYBOARD_TYPE_COMPLETE2,
    /**
     * Number keyboard
     */
    SIP_KEYBOARD_TYPE_NUMBER
}
