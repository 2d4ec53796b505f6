package com.lorvatix.mobile.sipkeyboard;

/**
 * Callbacks are made when text changes, when the keyboard is shown or dismissed, and after a key
 * is clicked.
 */
public interface SipKeyboardListener {

    /**
     * Characters inserted by a key click
     * @param character     insert character
     */
    void onInsertCharacters(String character);

    /**
     * The last character was deleted
     */
    void onLastCharacterDeleted();

    /**
     * The keyboard was shown
    */
    void onKeyboardShown();

    /**
     * The keyboard was dismissed
     */
    void onKeyboardDismiss();

    /**
     * After a key click
     */
    void afterClickDown();
}
