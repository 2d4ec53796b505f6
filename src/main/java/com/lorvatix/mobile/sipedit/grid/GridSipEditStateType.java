package com.lorvatix.mobile.sipedit.grid;

/**
 * 网格输入框的文字变化类型
 */
public enum GridSipEditStateType {
    /**
     * 输入了一个字符
     */
    INPUT,
    /**
     * 删除了一个字符
     */
    DELETE
}
