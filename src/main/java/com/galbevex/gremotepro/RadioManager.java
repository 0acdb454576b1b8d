/*
 * Turns WiFi on or off and follows the connection through its stages, showing each stage in a
 * progress dialog and reporting one final result. EnableWiFi or DisableWiFi sets the starting
 * state and starts the worker thread. The thread wakes once per second, advances the state from
 * what WifiManager reports, and posts each change to a handler built in the constructor. That
 * handler updates the dialog, or passes a finish or timeout code to StopManager, which sends the
 * result to the caller's handler or shows a toast.
 */
package com.galbevex.gremotepro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class RadioManager extends Thread {
	/**
	 * Holds both the stage codes the worker posts and the result codes sent to the caller. NONE
	 * and RES_DONE share the value 0, so when the worker drops back to NONE after a finished
	 * stage, the handler reads that change as success.
	 */
	public class FRadioState {
		public static final byte MSG			= 102; // message text is in the obj field
		public static final byte BT_TIMEOUT		= 20;
		public static final byte BT_ENABLED		= 18;
		public static final byte DISABLING_BT	= 19;
		public static final byte ENABLING_BT	= 17;
		public static final byte DISABLING_WIFI	= 5;
		public static final byte WIFI_TIMEOUT	= 6;
		public static final byte CONNECTED_TO_AP= 4;
		public static final byte OBTAINING_IP	= 3;
		public static final byte CONNECTING_TO_AP= 2;
		public static final byte ENABLING_WIFI	= 1;
		public static final byte NONE			= 0;
		public static final byte RES_DONE		= 0;
		public static final byte RES_TIMEOUT	= 1;
		public static final byte RES_CANCEL		= 2;
	}
	
	private boolean isWifi;
	private int mTimeout;		// Timeout in seconds
	Context mContext;			// Current context
	private Handler resHandler = null;
	private Handler mHandler;   // Handler which will be called on change state
	private int get_ip_timeout; // Timeout in seconds for obtaining IP address
	private byte state = FRadioState.NONE;
	private int conn_timeout;   // Connection timeout in seconds
	private WifiManager mWifi;
	private boolean isRunning = true;
	private ProgressDialog pd = null;
	private boolean stopped = false; // the one result has been reported
	
	public RadioManager(Context context, Handler h, int to) {
		mContext = context;
		resHandler = h;
		mTimeout = to;
		mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		state = FRadioState.NONE;
		// This handler is created on the thread that builds the manager, so dialog and toast work
		// happens there and not on the worker. Both timeout codes map to RES_TIMEOUT, and any code
		// without a case shows an empty message.
		mHandler = new Handler(){
			   @Override
		       public void handleMessage(Message msg){
				   String str = "";
				   
			       if (msg.what == FRadioState.RES_DONE) {
			    	   StopManager(FRadioState.RES_DONE);
			       } else if ( (msg.what == FRadioState.BT_TIMEOUT) || (msg.what == FRadioState.WIFI_TIMEOUT) ) {
			    	   StopManager(FRadioState.RES_TIMEOUT);
			       } else {
			    	   switch (msg.what) {
			    	   case FRadioState.ENABLING_WIFI:
			    		   str = "Enabling WiFi...";
			    		   break;
			    	   case FRadioState.CONNECTING_TO_AP:
			    		   str = "Connecting to AP...";
			    		   break;
			    	   case FRadioState.OBTAINING_IP:
			    		   str = "Obtaining IP address...";
						   break;
			    	   case FRadioState.CONNECTED_TO_AP:
			    		   str = "Connected.";
			    		   break;
			    	   case FRadioState.DISABLING_WIFI:
			    		   str = "Disabling WiFi.";
						   break;
						// Bluetooth
			    	   case FRadioState.ENABLING_BT:
			    		   str = "Enabling Bluetooth...";
			    		   break;
			    	   case FRadioState.BT_ENABLED:
			    		   str = "Bluetooth enabled.";
			    		   break;
			    	   case FRadioState.DISABLING_BT:
			    		   str = "Disabling Bluetooth...";
						   break;
					   case FRadioState.MSG:
						   str = (String)msg.obj;
						   break;
			    	   }
			    	   ShowProgress(str);
			       }
			   }
			};
	}
	
	/**
	 * Reports res once, then stops the loop. The caller's handler gets what set to res and arg1
	 * set to 1 for a WiFi run or 0 otherwise. Without a handler, timeout and cancel become toasts
	 * and a success shows nothing.
	 */
	private void StopManager(int res){
		Log.d("GRemote", "Stop Radio manager...");
		// A state message that the worker sent just before a cancel reports nothing more.
		if (stopped) return;
		stopped = true;
		
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		
		if (resHandler != null){
			Message msg = new Message();
			msg.what = res;
			if (isWifi) {
				msg.arg1 = 1;
			} else {
				msg.arg1 = 0;
			}
			resHandler.sendMessage(msg);
		} else {
			switch (res){
			case FRadioState.RES_TIMEOUT:
				Toast.makeText(mContext, "Connection timeout", Toast.LENGTH_SHORT).show();
				break;
			case FRadioState.RES_CANCEL:
				Toast.makeText(mContext, "Operation canceled", Toast.LENGTH_SHORT).show();
			}
		}
		
		Stop();
	}
	
	private void ShowProgress(String str)
	{
		// Once the run has ended, a late stage message must not reopen the dialog.
		if (!isRunning){
			if (pd != null){ pd.dismiss(); }
			return;
		}
		
		if (pd == null){
			pd = ProgressDialog.show(mContext, "Please wait...         ", str, true);
			pd.setCancelable(true);
			// Cancelling clears isRunning, so the worker leaves its loop after the current sleep,
			// and then reports RES_CANCEL. The stopped flag keeps a later finish message from
			// reporting a second time.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					pd.dismiss();
					isRunning = false;
					StopManager(FRadioState.RES_CANCEL); 
			}});
		} else{
			pd.setMessage(str);
		}
	}
	
	public void Stop(){
		isRunning = false;
		state = FRadioState.NONE;		
	}

	@Override
	public void run() {
		// The starting state must be set before start(), as EnableWiFi and DisableWiFi do.
		if (state == FRadioState.NONE){
			return;
		}
		isRunning = true;
		conn_timeout = 0;
		
		while(isRunning){
			Message msg = new Message();
			int old_state = state;
			try {
				sleep(1 * 1000);
	    	} catch (Exception e) {
	    	}

			if (!isRunning) break;
			
			switch (state){
			// WiFi
				case FRadioState.ENABLING_WIFI:
					// Moves on after one tick without checking the adapter, then waits in
					// CONNECTING_TO_AP.
					state = FRadioState.CONNECTING_TO_AP;
					break;
	
				case FRadioState.CONNECTING_TO_AP:
					WifiInfo wi = mWifi.getConnectionInfo();
					String ssid = wi.getSSID();
					// A non-empty SSID other than the platform's placeholder is taken to mean the
					// device is associated with an access point.
					if ( (ssid != null) && (ssid.length() > 0) && !ssid.equals("<unknown ssid>") ) {
						state =	FRadioState.OBTAINING_IP;
						Log.d("GRemote", "OBTAINING_IP, AP:" + ssid);
					}
					break;
					
				case FRadioState.OBTAINING_IP:
					wi = mWifi.getConnectionInfo();
					// Stops waiting for an address on the fourth tick: get_ip_timeout goes 1, 2,
					// 3, 4 and only 4 passes the test, so the run is marked connected even with no
					// IP.
					get_ip_timeout++;
					if ( (get_ip_timeout > 3) || (wi.getIpAddress() != 0) ){
						state =	FRadioState.CONNECTED_TO_AP;
						msg.what = state;
						Log.d("GRemote", "CONNECTED_TO_AP");
					}
					break;
					
				case FRadioState.CONNECTED_TO_AP:
					state =	FRadioState.NONE;
					isRunning = false;
					break;
					
				case FRadioState.DISABLING_WIFI:
					state = FRadioState.NONE;
					isRunning = false;
					break;

				case FRadioState.BT_ENABLED:
					state = FRadioState.NONE;
					isRunning = false;
			}
			
			// check timeout
			if (conn_timeout++ >= mTimeout){
				// Reached once the count before the increment is at least mTimeout. With mTimeout
				// 10, the count is tested at 0 through 10, so the timeout fires on the eleventh
				// tick. This check runs after the switch, so it can replace a finish state set on
				// the same tick.
				if (isWifi) {
					state = FRadioState.WIFI_TIMEOUT;
				} else {
					state = FRadioState.BT_TIMEOUT;
				}
				isRunning = false;
			}
			
			// send message
			if ( (mHandler != null) && (old_state != state) ){
				msg.what = state;
				mHandler.sendMessage(msg);
			}
		}
		
		Log.d("GRemote", "RadioManager thread finished.");
	}
	 
	//**************************************************************/
	//** Public methods
	
	public boolean isWifiEnabled()
	{
		return mWifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	public boolean isBtEnabled()
	{
		return true;
	}
	
	public void EnableWiFi(){
		Message msg = new Message();
		isWifi = true;
		
		// If WiFi is already on, the result is reported straight away and the thread is never
		// started.
		if (isWifiEnabled()) { 
			Log.d("GRemote", "Enabled at start");
			StopManager(FRadioState.RES_DONE);
		} else {
			try {
				mWifi.setWifiEnabled(true);
			} catch (Exception e) {
				// On failure the thread is not started and no result is sent to the caller.
				msg.what = FRadioState.MSG;
				msg.obj = "Can't enable WiFi, please try again later";
				if (mHandler != null) { mHandler.sendMessage(msg); }
				isRunning = false;
				return;
			}
			
			state = FRadioState.ENABLING_WIFI;
			get_ip_timeout = 0;
			msg.what = state;
			Log.d("GRemote", "ENABLING_WIFI");
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
			// A Thread can be started only once, so each manager serves a single EnableWiFi or
			// DisableWiFi run.
			start();
		}
	}
	
	public void DisableWiFi(boolean just_do)
	{
		isWifi = true;
		// just_do turns WiFi off with no dialog, no thread and no reported result.
		if (just_do) {
			if (mWifi.isWifiEnabled()){
				mWifi.setWifiEnabled(false);
			}
			Stop();
		} else {
			// send message
			Message msg = new Message();
			msg.what = FRadioState.DISABLING_WIFI;
			if (mHandler != null) { mHandler.sendMessage(msg); }
			
			// call disable
			if (mWifi.isWifiEnabled()){
				mWifi.setWifiEnabled(false);
			}
			// The worker sees DISABLING_WIFI on its first tick and drops to NONE, and that change
			// is reported as done.
			state = FRadioState.DISABLING_WIFI;
			start();
		}
	}
	
	public void EnableBt(){}
	
	public void DisableBt(boolean just_do) {}
}
