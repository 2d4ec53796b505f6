package com.renvizo.xmej.service;

import cn.jpush.android.service.JCommonService;

/**
 * <p>Service 用于保持  JPush 的推送通道始终开启
 * 因为 JPushMessageReceiver 是被动存在的（只有 JPush 有推送消息的时候才会收到需要的 Broadcast）
 * 所以对于要保证连接的正常使用来说，有必要在可控的范围内尽可能的保持连接，因此特定义该 Service</p>
 *
 */
public class MyJPushService extends JCommonService {

}
