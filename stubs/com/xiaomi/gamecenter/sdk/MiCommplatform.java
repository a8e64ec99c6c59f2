// Stand-in for the Xiaomi game SDK, a billing and sign-in service that no registry serves
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

/**
 * Answers miLogin and miUniPay at once, on the calling thread, with the fixed loginResult and
 * payResult codes and a random session id; getInstance returns null until Init runs.
 */
public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static MiCommplatform instance;

    // What miLogin and miUniPay answer: signed in, unpaid; only a test sets others
    public static int loginResult = 0;
    public static int payResult = -18003;

    public static void Init(Context context, MiAppInfo appInfo) {
        instance = new MiCommplatform();
        Log.i(TAG, "Init " + appInfo.getAppId());
    }

    public static MiCommplatform getInstance() { return instance; }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        Log.i(TAG, "miLogin");
        listener.finishLoginProcess(loginResult, new MiAccountInfo(1L, UUID.randomUUID().toString()));
    }

    public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + info);
        listener.finishPayProcess(payResult);
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onExit(which == DialogInterface.BUTTON_POSITIVE ? 10001 : 10002);
            }
        };
        new AlertDialog.Builder(activity).setMessage("Leave the game?")
            .setPositiveButton(android.R.string.ok, click)
            .setNegativeButton(android.R.string.cancel, click).show();
    }
}
