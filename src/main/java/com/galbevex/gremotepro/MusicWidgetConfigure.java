/*
 * Setup screen shown when a music widget is added. It allows only one such widget, hands profile
 * selection to ProfilesForm and, once a profile is chosen, fires a widget update and accepts the
 * widget. The widget id from the launching intent is put into every result it returns.
 */
package com.galbevex.gremotepro;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MusicWidgetConfigure extends Activity
{
	TextView DoneButton;
	TextView CancelButton;
	
	private Context self=this;
	private int mAppWidgetId;
    private Toast mToast;
    long DefaultId=-1;
	private static final int REQ_CODE_PROFILES_LIST = 1;

	// Toast and debug
	void debug(String text) { Log.d("GRemote", "MusicWidgetConfigure: "+text); }
	/**
	 * Cancels the previous toast first so quick repeated calls do not queue up.
	 */
	void showToast(String txt) {
		if (mToast!=null) mToast.cancel();
		mToast=Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mToast.show();
	}

	ArrayList <ServerInfo> ServerList;


	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		
		 // Find the widget id from the intent.
         Intent intent = getIntent();
         Bundle extras = intent.getExtras();
         if (extras != null) {
             mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         }
           // Cancelled unless a profile gets selected
           Intent cancelResultValue = new Intent();
           cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
           // Setting a canceled result up front means that leaving the screen any other way, such
           // as with Back, discards the widget.
           setResult(RESULT_CANCELED, cancelResultValue);
     
         if (!isFirstMusicWidget()) {
        	 // The toast is shown and the screen closes with the canceled result; no profile
        	 // screen is opened.
        	 showToast("Sorry you can add only one\n   GRemote Music Widget.");
         	 finish();
         } else {
        	//Show profiles selection form;
        		Intent newIntent = new Intent(MusicWidgetConfigure.this, ProfilesForm.class);
        		// These extras tell ProfilesForm it is choosing a profile for this widget, with -1
        		// passed as the profile id.
        		newIntent.putExtra("GRemoteProSelectWidgetComp", "Yes");
        		newIntent.putExtra("GRemoteProSelectWidgetProfileId", -1);
        		newIntent.putExtra("GRemoteProWidgetId", mAppWidgetId);
        		startActivityForResult(newIntent, REQ_CODE_PROFILES_LIST);
        	}
	}
	/**
	 * Returns true only while the WidgetProfileId preference is missing or -1.
	 */
	private boolean isFirstMusicWidget() {
		boolean res=false;
		SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
		int profileId = pref.getInt("WidgetProfileId", -1);		
		if (profileId==-1) res=true;
		return res;
	}

 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, 
    		Intent intent) {
    	
    	super.onActivityResult(requestCode, resultCode, intent);
          
    	Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    	
        switch(requestCode) {
    	case REQ_CODE_PROFILES_LIST:
	    	switch(resultCode) {
			case RESULT_OK:				
				// The UPDATE pending intent is sent right away so the new widget is refreshed
				// before the host gets the OK result.
				PendingIntent updatepending=MusicWidget.makeControlPendingIntent(self, 
MusicWidgetService.UPDATE, mAppWidgetId);
				try {
					updatepending.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				setResult(RESULT_OK, resultValue);
				finish();
				break;
			// Canceling the profile choice cancels the widget as well.
			case RESULT_CANCELED:
				showToast("Canceled");
				setResult(RESULT_CANCELED, resultValue);
				finish();
				break;
			}
    	default:
	    	break;
    	}
    }

}
