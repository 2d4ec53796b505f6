package com.lorvatix.mobile.sipkeyboard;

/**
 * 键盘乱序方式
 */
public enum DisorderType {
    /**
     * 不乱序
     */
    NONE,
    /**
     * 只打乱数字键
     */
    ONLY_NUMBER,
    /**
     * 打乱所有字符键: 数字在数字键之间, 字母和符号在字母和符号键之间
     */
    ALL
}
