/*
 * Runs in-app purchases and the exit dialog through the Mi game center SDK for a native engine,
 * and forwards activity lifecycle events to that engine. Native code sends bundles that the
 * handler matches on their "what" key. A purchase request stores the product fields, returns a
 * fresh purchase UUID to native, then logs in if needed and starts payment. SDK callbacks route to
 * success, cancel or failure reporters, which build native messages from the stored fields.
 */
package com.privera.android.horque;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.umeng.analytics.game.UMGameAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;


public class HorqueSKUActivity extends FragmentActivity {

	protected void StaticInit()
	{
	}

    /**
     * Set to true after a successful SDK login so that later purchases skip the login step.
     * Nothing shown resets it.
     */
    private boolean islogin = false;
	// Activity Methods
	//----------
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		UMGameAgent.init( this );
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Each lifecycle override calls super first, then forwards the event to the native engine.
	 */
	protected void onResume()
	{
		super.onResume();
		NativeBindings.OnResume();
	}

	protected void onPause()
	{
		super.onPause();
		NativeBindings.OnPause();
	}

	protected void onStart()
	{
		super.onStart();
		NativeBindings.OnStart();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		NativeBindings.OnDestroy();
	}

    /**
     * Purchase state shared between the request handler and the asynchronous SDK callbacks. A new
     * purchase request overwrites it, so overlapping purchases report the later request's values.
     */
    private String mPurchaseUUID = "";
    private String mOrderID = "";
    private String mProductID = "";
    private String mProductPrice = "";
    private String mProductTitle = "";

	protected void PostMessage( String what, long delayMS, Object... args )
	{
	}

	public void RequestPermissions( String[] permissions, int resultResponseCode )
	{
	}

	public boolean HasPermission( String permission )
	{
		return false;
	}

	protected class SKUMessageHandler extends Handler
	{
		public void PostMessage( String what, long delayMS, Object... args )
		{
		}

		// Returns true when the message was handled here
		protected boolean SKUProcessBundle( Bundle data )
		{
			String what = data.getString( "what" );
			if( what == null ) {
				return false;
			}

			if( what.equals( "VERIFY_GOOGLE_IABHELPER" ) ) {
				// Not handled here
			}
			else if( what.equals( "COMMERCE_CHECK_AVAILABLE" ) ) {
				NativeBindings.SendNativeMessage( "COMMERCE_CHECK_AVAILABLE_COMPLETED", true );
				return true;
			}
			else if( what.equals( "COMMERCE_PRODUCT_INFO_REQUEST" ) ) {
				return true;
			}
			else if (what.equals("COMMERCE_PURCHASE")) {
				// Arguments are positional: arg0 is the product id, arg1 is the price as a decimal
				// string that paySuccess parses, and arg2 is the title.
				mProductID = data.getString("arg0");
				mPurchaseUUID = NativeBindings.GetUUID();
				mProductPrice = data.getString("arg1");
				mProductTitle = data.getString("arg2");
				// The UUID goes back to native before payment starts, so native can match the
				// later completed or canceled message that carries the same UUID.
				NativeBindings.PostNativeResult(mPurchaseUUID);
				doXiaomiPay();
				return true;
			}
			else if( what.equals( "GET_CROSS_CLIENT_TOKEN" ) ) {
				// Not handled here
			}
			else if (what.equals("SHOWEXITDIALOG")) {
				showExitDialog();
				return true;
			}
			else if( what.equals( "LAUNCH_LOGIN_VENDOR" ) ) {
				return true;
			}
            return false;
		}
	}
	protected void showExitDialog()
	{
		MiCommplatform.getInstance().miAppExit(this, new OnExitListner() {
			@Override
			public void onExit(int code) {
				if (code == 10001)
					moveTaskToBack(true);
			}
		});
	}
	// Log in to the Xiaomi account first if needed, then start the payment
	private void doXiaomiPay()
	{
		if (islogin)
			doPay();
		else
			doSdkLogin();
	}
	protected void doSdkLogin() {

		MiCommplatform.getInstance().miLogin(this, new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
				// Only code 0 proceeds to payment. Every other code, listed or default, reports a
				// cancellation.
				switch (code) {
					case 0:
						accountInfo.getUid();
						accountInfo.getSessionId();
						islogin = true;
					    doPay();
						break;
					case -18006:
						payCancel();
						break;
					case -102:
						payCancel();
						break;
					case -12:
						payCancel();
						break;
					default:
						payCancel();
						break;
				}
			}
		});
	}
	private void doPay(){
		MiBuyInfo miBuyInfo = new MiBuyInfo();
		// Native supplies a new order id on every payment attempt, and the completed message
		// reports it.
		mOrderID = NativeBindings.CreateOrderID();
		miBuyInfo.setCpOrderId(mOrderID);
		miBuyInfo.setProductCode(mProductID);
		miBuyInfo.setCpUserInfo(NativeBindings.GetCurrentTeamID());
		miBuyInfo.setCount(1);

		MiCommplatform.getInstance().miUniPay(this, miBuyInfo, new OnPayProcessListener() {
			@Override
			public void finishPayProcess(int code) {
				// Codes 0 and -18005 count as success, -18004 counts as a cancel, and any other
				// code counts as a failure.
				switch (code) {
					case 0:
						paySuccess();
						break;
					case -18005:
						paySuccess();
						break;
					case -18004:
						payCancel();
						break;
					case -18003:
						payFailed();
						break;
					case -18006:
						payFailed();
						break;
					default:
						payFailed();
						break;
				}
			}
		});

	}
	private void paySuccess()
	{
		// Analytics payment tracking runs only when a product id is set. The completion message is
		// sent either way.
		if(!TextUtils.isEmpty(mProductID)){
			UMGameAgent.pay(Double.valueOf(mProductPrice), mProductTitle, 1, 1, 3);
		}
		NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", mProductID, mPurchaseUUID, mOrderID);
	}
	/**
	 * Cancel and failure both send COMMERCE_PURCHASE_CANCELED. The flag after the UUID is false
	 * here and true in payFailed, and the two send different analytics events.
	 */
	private void payCancel()
	{
		NativeBindings.SendNativeMessage( "COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, false, false );
		NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchasing_cancelled", "response", "");
	}
	private void payFailed()
	{
		NativeBindings.SendNativeMessage( "COMMERCE_PURCHASE_CANCELED", mPurchaseUUID, true, false );
		NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_purchasing_error");
	}
}
