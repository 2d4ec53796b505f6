/*
 * A response that adds a version string, a package download URL and description text to the shared
 * result fields, each read through a getter.
 */
package com.renvizo.xmej.entity;

/**
 * 版本检查响应：最新版本号、安装包下载地址、更新说明
 */
public class VersionResult extends BaseResult {
    private String appversion;
    private String url;
    private String describe;

    public String getAppversion() {
        return appversion;
    }

    public String getUrl() {
        return url;
    }

    public String getDescribe() {
        return describe;
    }
}
