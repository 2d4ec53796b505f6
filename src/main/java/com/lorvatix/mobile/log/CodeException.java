/*
 * Checked exception that carries an integer error code alongside its message, so callers can
 * branch on getCode rather than on text.
 */
package com.lorvatix.mobile.log;

/**
 * 带错误码的异常
 */
public class CodeException extends Exception {

    /**
     * 错误码
     */
    private final int code;

    public CodeException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public int getCode() {
        return code;
    }
}
