/*
 * Holds the fields that API responses share: a server status code, message text and the success
 * flag s, each read through a getter.
 */
package com.renvizo.xmej.entity;

/**
 * 接口通用响应：code 服务端状态码，msg 提示信息，s 接口是否调用成功
 */
public class BaseResult {
    private int code;
    private String msg;
    private boolean s;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isS() {
        return s;
    }
}
