// Stand-in for the Xiaomi game SDK, which is not served
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
