/*
 * Callbacks reporting a file download's start, byte progress, saved path or error.
 */
package com.renvizo.xmej.utils;

/**
 * 文件下载监听器
 */
public interface DownloadListener {
    void onStart();
    void onProgress(long progress, long total);
    void onFinish(String path);
    void onFail(String errorInfo);
}
