/*
 * Holds the log tag and status codes used by the request layer, with negative values set apart
 * from the HTTP success code 200.
 */
package com.renvizo.xmej.network

object Constant {
    /** 主程序TAG */
    const val MAIN_TAG = "RequestManager"

    /**
     * HTTP响应成功码
     */
    const val SUCCESS = 200
    /**
     * 网络错误(断网、超时等)
     */
    const val NET_ERROR = -1000
    /**
     * 服务器返回未知错误
     */
    const val UNKNOWN_ERROR = -2000
    /**
     * 服务器返回数据解析错误
     */
    const val RESULT_PARSE_ERROR = -3000
}
