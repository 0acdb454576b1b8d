/*
 * Preference screen loaded from the preferences layout. It sets first-time defaults for its check
 * boxes and makes the bkSystem and bkOn boxes act as a pair where only one is checked.
 */
package com.galbevex.gremotepro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class GRemotePreferences extends PreferenceActivity{
	CheckBoxPreference chkSystem;
	CheckBoxPreference chkOn;
	CheckBoxPreference chkDisLock;
	CheckBoxPreference chkWiFiPwrMan;
	CheckBoxPreference chkWiFiPwrManWidget;

	 public PreferenceManager pm;
	    @Override
	    public void onCreate (Bundle savedInstanceState) {
	        super.onCreate (savedInstanceState);
	       
	        addPreferencesFromResource(R.layout.preferences);
	        
	        chkSystem= (CheckBoxPreference)findPreference("bkSystem");
	        chkOn= (CheckBoxPreference)findPreference("bkOn");
	        chkDisLock= (CheckBoxPreference)findPreference("bkDisLock");
	        chkWiFiPwrMan= (CheckBoxPreference)findPreference("bkWiFiPwrMan");
	        chkWiFiPwrManWidget= (CheckBoxPreference)findPreference("bkWiFiPwrManWidget");
	        // When neither bkSystem nor bkOn is checked, bkSystem, bkDisLock and both WiFi power
	        // boxes are checked as defaults.
	        if (!chkSystem.isChecked() && !chkOn.isChecked()){ 
	        chkSystem.setChecked(true);
	        chkDisLock.setChecked(true);
	        chkWiFiPwrMan.setChecked(true);
	        chkWiFiPwrManWidget.setChecked(true);
	        }
	        
	        //bkSystem and bkOn behave like radio buttons
	        Preference.OnPreferenceClickListener opcl=new Preference.OnPreferenceClickListener() {
	        	public boolean onPreferenceClick(Preference preference) {
	                String key = preference.getKey();
	                // Both boxes are cleared and only the clicked one, matched by its key, is
	                // checked again; returning true marks the click as handled.
	                chkSystem.setChecked(false);
	        		chkOn.setChecked(false);
	                if (key.contains("bkSystem")) chkSystem.setChecked(true);
	                if (key.contains("bkOn")) chkOn.setChecked(true);	                
	        		return true;
	        	
	        	}
	        
	        };
	        
	    chkSystem.setOnPreferenceClickListener(opcl);
	    chkOn.setOnPreferenceClickListener(opcl);
	    }
}
