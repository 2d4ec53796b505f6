/*
 * Callbacks from GridSipEditText: click, back while the keyboard shows, keyboard show and hide
 * with height, all cells filled, and each insertion or deletion.
 */
package com.lorvatix.mobile.sipedit.grid;

public interface GridSipEditTextDelegator {
    void afterClickDown(GridSipEditText gridEditText);

    void onBackPressed(GridSipEditText gridEditText);

    void beforeKeyboardShow(GridSipEditText gridEditText, int keyboardHeight);

    void afterKeyboardHidden(GridSipEditText gridEditText,
                             int keyboardHeight);

    void onInputComplete(GridSipEditText gridEditText);

    void onTextSizeChange(GridSipEditStateType gridSipEditStateType);
}
