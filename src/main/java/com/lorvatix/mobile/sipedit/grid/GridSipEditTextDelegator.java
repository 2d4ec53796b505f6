package com.lorvatix.mobile.sipedit.grid;

/**
 * Callbacks for input, keyboard and back events of a GridSipEditText; every call is skipped when
 * no delegator has been set.
 */
public interface GridSipEditTextDelegator {
    void afterClickDown(GridSipEditText gridEditText);

    void onBackPressed(GridSipEditText dynamicEditText);

    void beforeKeyboardShow(GridSipEditText dynamicEditText, int keyBoardheight);

    void afterKeyboardHidden(GridSipEditText dynamicEditText,
                             int keyBoardheight);

    void onInputComplete(GridSipEditText dynamicEditText);

    /**
     * Called after every accepted insertion or deletion.
     */
    void onTextSizeChange(GridSipEditStateType gridSipEditStateType);
}
