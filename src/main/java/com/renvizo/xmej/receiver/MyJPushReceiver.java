package com.renvizo.xmej.receiver;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * <p>为接受消息广播而定义的 Receiver</p>
 *
 */
public class MyJPushReceiver extends JPushMessageReceiver {

}
