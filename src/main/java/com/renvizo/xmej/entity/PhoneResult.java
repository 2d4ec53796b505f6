/*
 * A response that adds a list of mobile number strings to the shared result fields.
 */
package com.renvizo.xmej.entity;

import java.util.List;

/**
 * 房间预留手机号列表
 */
public class PhoneResult extends BaseResult {
    private List<String> mobile;

    public List<String> getMobile() {
        return mobile;
    }
}
