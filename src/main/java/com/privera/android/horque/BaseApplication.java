/*
 * Initializes the Mi game center SDK once per process by building an app info object with the app
 * id and key when the application is created.
 */
package com.privera.android.horque;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class BaseApplication extends Application {

	public void onCreate(){
		super.onCreate();
		MiAppInfo appInfo = new MiAppInfo();
	    appInfo.setAppId("YOUR_MI_APP_ID");
	    appInfo.setAppKey("YOUR_MI_APP_KEY");
	    MiCommplatform.Init(this, appInfo); 
	}
}
