package com.lorvatix.mobile.sipkeyboard;

/**
 * 返回结果
 */
public class SipResult {

    /**
     * 加密随机数
     */
    private String encryptRandomNum;
    /**
     * 输入密文
     */
    private String encryptInput;

    /**
     * 获取encryptRandomNum
     *
     * @return encryptRandomNum
     */
    public String getEncryptRandomNum() {
        return encryptRandomNum;
    }

    /**
     * 设置encryptRandomNum
     *
     * @param encryptRandomNum 加密随机数
     */
    void setEncryptRandomNum(String encryptRandomNum) {
        this.encryptRandomNum = encryptRandomNum;
    }

    /**
     * 获取输入密文
     *
     * @return 输入密文
     */
    public String getEncryptInput() {
        return encryptInput;
    }

    /**
     * 设置输入密文
     *
     * @param encryptInput 输入密文
     */
    void setEncryptInput(String encryptInput) {
        this.encryptInput = encryptInput;
    }
}
