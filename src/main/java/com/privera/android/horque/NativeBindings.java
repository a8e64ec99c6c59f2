/*
 * Bridges Java and the native engine over JNI. Static fields hold device, display and app values
 * exposed through matching getters, which return null or 0 until something assigns them. Static
 * helpers answer queries from the current HorqueActivity and fall back to false or 0 when there is
 * none. The native declarations let Java push lifecycle events, messages, HTTP results and game
 * service events into the engine.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.Surface;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

// Aggregates all the calls across all JNI entry points
public class NativeBindings {
    
    // Utility Methods
    public static String internalDir = null;
    public static String GetInternalDir() { return internalDir; }
    
    public static String externalDir = null;
    public static String GetExternalDir() { return externalDir; }

    public static String externalCacheDir = null;
    public static String GetExternalCacheDir() { return externalCacheDir; }
    
    public static String deviceId = null;
    public static String GetDeviceId() { return deviceId; }
    
    public static String deviceMAC = null;
    public static String GetDeviceMAC() { return deviceMAC; }
    
    public static String deviceSerial = null;
    public static String GetDeviceSerial() { return deviceSerial; }
    
    public static int displayWidth = 0;
    /**
     * Getters for primitive fields box the value, so callers receive an Integer or Float object
     * that defaults to 0.
     */
    public static Integer GetDisplayWidth() { return displayWidth; }

    public static int displayHeight = 0;
    public static Integer GetDisplayHeight() { return displayHeight; }
    
    public static float dpiWidth = 0;
    public static Float GetDpiWidth() { return dpiWidth; }

    public static float dpiHeight = 0;
    public static Float GetDpiHeight() { return dpiHeight; }
    
    /// The Android ID value for this device
    public static String androidID = null;
    public static String GetAndroidID() { return androidID; }
    
    /// The IMEI (device ID) value for this device
    public static String imei = null;
    public static String GetIMEI() { return imei; }
    
    public static String language = null;
    public static String GetLanguage() { return language; }
        
    public static String appVersion = null;
    public static String GetAppVersion() { return appVersion; }
    
    public static String userName = null;
    public static String GetUserName() { return userName; }
    
    /**
     * Accumulates a pending deep link until GetDeepLinkString consumes it.
     */
    public static StringBuffer deepLinkString = new StringBuffer();
    public static String GetDeepLinkString() {
        String returnMe = deepLinkString.toString();
        // Clears the buffer after copying it, so each deep link is returned once and later calls
        // return an empty string until something is appended. StringBuffer.delete clamps the end
        // index past the length.
        deepLinkString.delete(0, deepLinkString.length() + 1);
        return returnMe;
    }
    
    public static String gcmRegId = null;
    public static String GetGcmRegId() { return gcmRegId; }
    
    /**
     * Atomic so the flag can be set and read from different threads without locking.
     */
    public static AtomicBoolean shouldPurge = new AtomicBoolean(false);
    
    
    /**
     * Read directly from the build constants, so unlike the fields above these do not depend on
     * being assigned first.
     */
    public static String GetOS() {
        return android.os.Build.VERSION.RELEASE;
    }
    
    public static String GetDeviceType() {
        return android.os.Build.MODEL;
    }
    
    
    
    // The human-readable app version, if it exists.
    public static String appVersionName = null;
    public static String GetAppVersionName() { return appVersionName; }
    
    public static String appKeyCode = null;
    public static String GetAppKeyCode() { return appKeyCode; }
    
    public static String appChannelCode = null;
    public static String GetChannelCode() { return appChannelCode; }
    
    public static String appVendorName = null;
    
    public static String appSecretString = null;
    public static String GetAppSecretString() { return appSecretString; }

    public static String GetMD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the bytes of the text in the platform default charset.
            md.update(text.getBytes());
            byte[] array = md.digest();
            // A BigInteger with sign 1 treats the digest as positive and drops leading zero bytes,
            // so %032x pads back to 32 hex digits. A digest starting with byte 0x0f would
            // otherwise print 31 characters.
            return String.format("%032x", new BigInteger(1, array));
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace(); // in case of failure, digested string of length 0
        }
        // Reached only when MD5 is unavailable, and callers then get an empty string.
        return "";
    }
    
    public static boolean isWifi() {
      // Looks up the current activity on each call, and with no activity reports false instead of
      // failing.
      HorqueActivity c = HorqueActivity.GetActivity();
      return (c!=null)?c.isWifi(): false;
    }

    public static String GetUUID()
    {
        return UUID.randomUUID().toString();
    }
    
    public static void SendJavaMessage( String action, Object[] args )
    {
        // Posts with no delay and passes the native argument array through unchanged.
        HorqueActivity.SendMessage(action, 0L, args );
    }
    
    public static void HTTPSendJSONRequest( int requestID, String urlString, String content, String method, byte[] post, String[] requestHeaders )
    {
        HorqueActivity.HTTPSendJSONRequest( requestID, urlString, content, method, post, requestHeaders );
    }
    
    public static Boolean IsAvailableMemoryLow() {
        HorqueActivity c = HorqueActivity.GetActivity();
        return (c!=null)?c.IsAvailableMemoryLow(): false;
    }

    public static Boolean IsTablet() {
        HorqueActivity c = HorqueActivity.GetActivity();
        return (c!=null)?c.IsTablet(): false;
    }
    
    public static Long GetAvailableMemory() {
        HorqueActivity c = HorqueActivity.GetActivity();
        // Returns 0 when there is no activity, which callers cannot tell apart from a real zero
        // reading.
        return (c!=null)?c.GetAvailableMemory(): 0L;
    }
    
    public static Long GetAllocatedMemory() {
        HorqueActivity c = HorqueActivity.GetActivity();
        return (c!=null)?c.GetAllocatedMemory(): 0L;
    }
    
    /**
     * Requests the daylight-saving form of the default zone's short name. Synchronized so
     * concurrent callers are serialized.
     */
    public static synchronized String GetTimeZoneAbbreviation() {
        TimeZone tz = TimeZone.getDefault();
        return (tz!=null)?tz.getDisplayName(true, TimeZone.SHORT): "";
    }
    
    public static void FlushMessageHandler() {
        HorqueActivity.FlushMessageHandler();
    }
    
    // Activity bindings
    
    // Activity Runtime
    public static native void OnCreate( Activity activity );
    /**
     * HorqueSKUActivity calls OnStart, OnResume, OnPause and OnDestroy after the matching super
     * call.
     */
    public static native void OnStart();
    public static native void OnResume();
    public static native void OnRestart();
    public static native void OnPause();
    public static native void OnStop();
    public static native void OnDestroy();
        
    // Exposes interface for Activity
    public static native void SetAssetManager( AssetManager assetManager );
    
    // Notifies Activity of messages 
    public static native void SendNativeMessage( String what, Object... args );
    /**
     * The purchase handler uses PostNativeResult to return its UUID to native before the outcome
     * arrives through SendNativeMessage.
     */
    public static native void PostNativeResult(Object data);
    public static native void OnSurfaceChanged( Surface surface, int width, int height );
    
    // Network Module
    public static native void HTTPPostComplete( int requestId, boolean success, int statusCode );
    /**
     * Receives response bytes for a request id with an explicit length beside the array.
     * HTTPPostComplete carries the success flag and status code.
     */
    public static native boolean HTTPPostData( int requestId, byte[] data, int len );
    
            // Notifies the Activity of Google Events
    public static native void GoogleGameServicesSignedIn( String userId, String pushToken );
    public static native void GoogleGameServicesFriendsList( long requestId, String friendsId, String PageToken, String[] friendlyID, String[] friendlyName, String[] friendlyProfileImage );
    public static native void GoogleGameServicesPic( long requestId, String userId, String url, String tempFile );
    public static native void GoogleGameServicesSignedOut();
    public static native void GoogleGameServicesQuestComplete( String questId, String accountId );
    
    // IAB Manager
    public static native boolean IsConsumable( String key );
    
    /**
     * Supply the order id and user info that doPay attaches to each payment request.
     */
    public static native String CreateOrderID();
    public static native String GetCurrentTeamID();
    
    // Other Engine Bindings
    public static native boolean IsDevServer();
    public static native String GetCurrentHostAddress();
    public static native String GetScriptKey( String key );
    public static native String At( int roleId );
}
