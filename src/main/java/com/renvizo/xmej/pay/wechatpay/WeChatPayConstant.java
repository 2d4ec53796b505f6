package com.renvizo.xmej.pay.wechatpay;

/**
 *  微信支付相关配置
 */
public class WeChatPayConstant {

    /**
     * 微信开放平台申请到的APP_ID
     */
    public final static String WECHAT_APPID = "YOUR_WECHAT_APPID";
}
