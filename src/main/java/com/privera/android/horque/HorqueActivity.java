/*
 * Runs a native engine inside an Android activity. onCreate fills NativeBindings' static fields
 * with paths, screen metrics, device id, language, version and any deep link, then calls
 * NativeBindings.OnCreate and shows a SurfaceView whose surface changes go to the engine.
 * Lifecycle callbacks are passed on, and low memory only raises a shared flag. The static activity
 * field lets static entry points reach the live instance: SendMessage queues string-packed
 * messages for SKUProcessBundle. Each HTTP request streams its body back through NativeBindings
 * callbacks from its own thread.
 */
package com.privera.android.horque;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HorqueActivity extends HorqueSKUActivity implements SurfaceHolder.Callback {

	static {
		System.loadLibrary( "horque" );
	}

	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers below do nothing while it is
	 * null.
	 */
	private static HorqueActivity activity;
	private MessageHandler mHandler;

	public static HorqueActivity GetActivity()
	{
		return activity;
	}

	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		StaticInit();
		activity = this;
		mHandler = new MessageHandler();

		// Every field is filled before NativeBindings.OnCreate runs, so the engine can read them
		// as it starts.
		NativeBindings.internalDir = getFilesDir().getAbsolutePath();
		NativeBindings.externalDir = getExternalFilesDir( null ).getAbsolutePath();
		NativeBindings.externalCacheDir = getExternalCacheDir().getAbsolutePath();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		NativeBindings.displayWidth = metrics.widthPixels;
		NativeBindings.displayHeight = metrics.heightPixels;
		NativeBindings.dpiWidth = metrics.xdpi;
		NativeBindings.dpiHeight = metrics.ydpi;
		NativeBindings.androidID = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
		NativeBindings.language = Locale.getDefault().getLanguage();
		// If the package lookup fails, the stack trace is printed and both version fields keep
		// their earlier values.
		try {
			PackageInfo info = getPackageManager().getPackageInfo( getPackageName(), 0 );
			NativeBindings.appVersion = String.valueOf( info.versionCode );
			NativeBindings.appVersionName = info.versionName;
		} catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}
		AddDeepLink( getIntent() );

		NativeBindings.OnCreate( this );
		NativeBindings.SetAssetManager( getAssets() );
		SurfaceView view = new SurfaceView( this );
		view.getHolder().addCallback( this );
		setContentView( view );
	}

	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		AddDeepLink( intent );
	}

	private void AddDeepLink( Intent intent )
	{
		// Appends with no separator, so two linked intents give both strings run together; an
		// intent without data adds nothing.
		if( intent.getDataString() != null ) {
			NativeBindings.deepLinkString.append( intent.getDataString() );
		}
	}

	public void onLowMemory()
	{
		super.onLowMemory();
		// Only sets a shared flag; this callback makes no engine call.
		NativeBindings.shouldPurge.set( true );
	}

	protected void onRestart()
	{
		super.onRestart();
		NativeBindings.OnRestart();
	}

	protected void onStop()
	{
		super.onStop();
		NativeBindings.OnStop();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		activity = null;
	}

	public void surfaceCreated( SurfaceHolder holder )
	{
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		NativeBindings.OnSurfaceChanged( holder.getSurface(), width, height );
	}

	public void surfaceDestroyed( SurfaceHolder holder )
	{
		NativeBindings.OnSurfaceChanged( null, 0, 0 );
	}

	protected class MessageHandler extends SKUMessageHandler
	{
		/**
		 * Packs the message as strings: what holds the name and arg0, arg1, ... hold
		 * String.valueOf of each argument, so PostMessage("X", 0, "gems", 0.99) gives what=X,
		 * arg0=gems, arg1=0.99, and a null argument becomes "null".
		 */
		public void PostMessage( String what, long delayMS, Object... args )
		{
			Bundle data = new Bundle();
			data.putString( "what", what );
			for( int i = 0; i < args.length; i++ ) {
				data.putString( "arg" + i, String.valueOf( args[i] ) );
			}
			Message msg = obtainMessage();
			msg.setData( data );
			sendMessageDelayed( msg, delayMS );
		}

		public void handleMessage( Message msg )
		{
			SKUProcessBundle( msg.getData() );
		}
	}

	protected void PostMessage( String what, long delayMS, Object... args )
	{
		mHandler.PostMessage( what, delayMS, args );
	}

	public static void SendMessage( String what, long delayMS, Object... args )
	{
		// A message sent while no activity exists is dropped without notice.
		if( activity != null ) {
			activity.PostMessage( what, delayMS, args );
		}
	}

	public static void FlushMessageHandler()
	{
		if( activity != null ) {
			// A null token removes every pending callback and message, delayed ones included.
			activity.mHandler.removeCallbacksAndMessages( null );
		}
	}

	public static void HTTPSendJSONRequest( final int requestID, final String urlString, final String content, final String method, final byte[] post, final String[] requestHeaders )
	{
		// Each request gets its own thread, and the engine hears back only through HTTPPostData
		// and HTTPPostComplete, which are called from that thread.
		new Thread( new Runnable() {
			public void run() {
				boolean success = false;
				int statusCode = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL( urlString ).openConnection();
					conn.setRequestMethod( method );
					if( content != null ) {
						conn.setRequestProperty( "Content-Type", content );
					}
					// Headers come as a flat name/value array, so {"X-Team", "t1"} sets X-Team:
					// t1; an unpaired last entry is ignored.
					for( int i = 0; requestHeaders != null && i + 1 < requestHeaders.length; i += 2 ) {
						conn.setRequestProperty( requestHeaders[i], requestHeaders[i + 1] );
					}
					if( post != null ) {
						conn.setDoOutput( true );
						OutputStream out = conn.getOutputStream();
						out.write( post );
						out.close();
					}
					statusCode = conn.getResponseCode();
					// Only 2xx bodies are read; for any other status, success stays false but the
					// code is still reported, as with 404.
					if( statusCode / 100 == 2 ) {
						InputStream in = conn.getInputStream();
						byte[] buffer = new byte[4096];
						int len;
						// Chunks of up to 4096 bytes go to the engine until the stream ends or
						// HTTPPostData returns false; stopping early this way still counts as
						// success.
						while( ( len = in.read( buffer ) ) > 0 && NativeBindings.HTTPPostData( requestID, buffer, len ) ) {
						}
						in.close();
						success = true;
					}
				} catch( IOException e ) {
					e.printStackTrace();
				}
				// Reached after success, after a non-2xx status or after an IOException; a
				// connection that fails reports status 0.
				NativeBindings.HTTPPostComplete( requestID, success, statusCode );
			}
		} ).start();
	}

	public boolean isWifi()
	{
		NetworkInfo info = ( (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean IsTablet()
	{
		// Compares the masked size class, so large and xlarge screens count as tablets and small
		// or normal ones do not.
		return ( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private ActivityManager.MemoryInfo GetMemoryInfo()
	{
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		( (ActivityManager) getSystemService( ACTIVITY_SERVICE ) ).getMemoryInfo( info );
		return info;
	}

	public boolean IsAvailableMemoryLow()
	{
		return GetMemoryInfo().lowMemory;
	}

	public long GetAvailableMemory()
	{
		return GetMemoryInfo().availMem;
	}

	public long GetAllocatedMemory()
	{
		// Counts native heap bytes in use, not the Java heap.
		return Debug.getNativeHeapAllocatedSize();
	}
}
