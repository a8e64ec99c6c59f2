// Stand-in for the Xiaomi game SDK, which is not served
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    private String appId;

    public void setAppId(String appId) { this.appId = appId; }
    public String getAppId() { return appId; }
    public void setAppKey(String appKey) { }
}
