/*
 * Shows the start screen. Saved connection profiles are loaded into two parallel lists, and one of
 * them is selected by index using the left and right arrow buttons. The selected profile can be
 * opened in MainWindow or woken over the network. onResume repeats its setup each time the screen
 * returns: it clears the notification, asks the widget service to disconnect, and shows the
 * changelog or a version prompt once per installed version code. It then reloads the profiles with
 * fillData, restores the selection and refreshes the label. ProfileSelectedIndex is the shared
 * state every handler reads, and -1 means nothing is selected.
 */
package com.galbevex.gremotepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class Welcome extends Activity implements AdapterView.OnItemSelectedListener  {
	private static final int NOTIFY_GREMOTE_ID = 14654;
	
	public static final int WIFI_ID = 3;
	public static final int SETTINGS_ID = 4;
	public static final int CHANGELOG_ID = 5;
	
	
	Button ConnectButton;
	Button WolButton;
	ImageButton ComboLeft;
	ImageButton ComboRight;
	TextView ExitButton;
	TextView SettingsButton;
	
	TextView ComboEdit;
	/**
	 * ServerList and ServerLabels are filled together in fillData, so the same index gives a
	 * profile and its display label.
	 */
	ArrayList<ServerInfo> ServerList;
	ArrayList<String> ServerLabels;
	RadioManager radio;
	/**
	 * -1 means no profile is selected; Go2Applet and UpdateProfileLabel check for it.
	 */
	private int ProfileSelectedIndex = -1;
	/********************************************************************************************/
	/*  onCreate                                                                                */
	/********************************************************************************************/
	/** Called when the activity is first created. */
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.welcome);
        
        ConnectButton = (Button) findViewById( R.id.id_welcome_connect);
        WolButton = (Button) findViewById( R.id.id_wol_button);
        ComboEdit = (TextView) findViewById( R.id.id_welcome_cbedit);
        ComboLeft = (ImageButton) findViewById(R.id.id_welcome_cbleft);
        ComboRight = (ImageButton) findViewById(R.id.id_welcome_cbright);
        
        ExitButton     = (TextView) findViewById(R.id.id_welcome_exit);
        SettingsButton = (TextView) findViewById(R.id.id_welcome_settings);
        
        ComboEdit  = (TextView)findViewById(R.id.id_welcome_cbedit);
        ServerList=new ArrayList<ServerInfo>();
        ServerLabels=new ArrayList<String>();

        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
     
        ConnectButton.setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View pV){
        		Go2Applet();
        	}	
        });
        
        WolButton.setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View pV){
        		// UpdateProfileLabel makes this button visible only when a selected profile has a
        		// MAC of at least 12 characters, so the index is expected to be valid here.
        		ServerInfo s = ServerList.get(ProfileSelectedIndex);
        		WOL wol = new WOL( s.address , s.mac);
        		wol.SendMagic();
        	}	
        });
        
        
        ComboLeft.setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View pV){
        		if( ServerLabels.size()>0)
        		{
        			// Wraps around: with three profiles, index 0 goes to -1 and then to 2.
        			ProfileSelectedIndex--;
        			if(ProfileSelectedIndex<0)
        				ProfileSelectedIndex=ServerLabels.size()-1;
        			UpdateProfileLabel();
        		}
        	}	
        });
        
        ComboRight.setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View pV){
        		if( ServerLabels.size()>0)
        		{
        			// With three profiles, index 2 goes to 3 and wraps to 0.
        			ProfileSelectedIndex++;
        			if(ProfileSelectedIndex>=ServerLabels.size())
        				ProfileSelectedIndex=0;
        			UpdateProfileLabel();
        		}
        	}	
        });
        
        ExitButton.setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View pV){
        		Exit();
        	}	
        });
        
        SettingsButton.setOnClickListener( new View.OnClickListener() {
        	@Override public void onClick( View pV){
        		OpenSettingsWindow();
        	}	
        });
        

    }
    private void OpenSettingsWindow(){
    	Intent intent = new Intent(this, Settings.class);

    	startActivity(intent);
    }
    private void Exit(){
    	finish();
    }
    
    public void Go2Applet(){
    	// A negative index means no profile was loaded or chosen, so the user is offered the form
    	// that creates one.
    	if(ProfileSelectedIndex<0)
    	{
    		new AlertDialog.Builder(this)
    		.setTitle("Warning")
    		.setMessage("Please define a new profile.")
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
    		    public void onClick(DialogInterface dialog, int whichButton)
    		    {
    		    	startActivity( new Intent(Welcome.this, AddProfileForm.class));
    		    }
    		})
    		.show();
    	}
    	else{
    	Intent i = new Intent(this, MainWindow.class);

        ServerInfo s = ServerList.get(ProfileSelectedIndex);
        
        i.putExtra("GRemoteProIP", s.address);
    	i.putExtra("GRemoteProPassword",  s.password );
    	i.putExtra("GRemoteProName",  s.name );
    	// The panel, radio state and end-call extras are fixed values; only the address, password,
    	// name and id come from the selected profile.
    	i.putExtra("GRemoteProPanel",  0);
    	i.putExtra("GRemoteProProfileId",  s.id);
    	i.putExtra("GRemoteProRadioState", -1);
    	i.putExtra("GRemoteProEndCall", 0);
        startActivity(i);
    	}
    }
    @Override
    public void onResume(){
        super.onResume();
        
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFY_GREMOTE_ID);
        
        DisconnectAllWidgets();

        int verCode=0;
        try {
        	// If the package lookup fails, verCode stays 0 and the version check below is skipped.
        	verCode = getPackageManager().getPackageInfo("com.galbevex.gremotepro", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        SharedPreferences settings = getSharedPreferences("GRemotePreferencesFile", 0);
        int lastVer = settings.getInt("LastInstalledVersion", 0);
        
        if((verCode>0)&&(lastVer!=verCode))
        {
        	// The new version code is stored before any dialog appears, so the prompt shows once
        	// per version even if the user leaves without answering.
        	SharedPreferences.Editor verEditor = settings.edit();
        	verEditor.putInt("LastInstalledVersion", verCode);
        	verEditor.commit();
        	
    		final Changelog log = new Changelog(this);
        	// SDK 3 and 4 (Android 1.5 and 1.6) show the changelog directly. All other devices
        	// are first offered the dedicated version.
        	if(Build.VERSION.SDK.equals("3") || Build.VERSION.SDK.equals("4"))
        	{
        		log.show();
        	}
        	else
        	{
        		new AlertDialog.Builder(this)
        		   .setTitle("Dedicated version recommended")
        		   .setMessage("This device runs Android 2.0 (or above). It is really recommended to use dedicated version for this device with bluetooth support.\n\nDo you want to install it now?")
        		   .setCancelable(false)
        		   .setNegativeButton("No", new DialogInterface.OnClickListener() {
        		        public void onClick(DialogInterface dlg, int sumthin) {
        		        	log.show();
        		        }
        		   })
        		   .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
          		        public void onClick(DialogInterface dlg, int sumthin) {
           		            Intent intent = new Intent(Intent.ACTION_VIEW, 
         		                    Uri.parse("market://details?id=com.galbevex.gremotepro2"));
          		            if (intent != null)
          		            	startActivity( intent );
          		            // Choosing Yes opens the store page and closes this screen, so the
          		            // changelog is not shown on that path.
          		            finish();
          		        }
        		   })
        		   .show();
        	}
        }
    		

        // Reload profiles and restore the selection
        int old_id = ProfileSelectedIndex; 
        int default_id = fillData();
        // Restore order: an old index that is still in range wins, then the profile marked as
        // default, and otherwise the index clamped to the last entry. Example: old index 4 with
        // three profiles and no default is clamped to 2. With no profiles at all, the clamp gives
        // -1.
        if( ProfileSelectedIndex>=ServerList.size())
        	ProfileSelectedIndex = ServerList.size()-1;
        if((old_id!=-1)&&( old_id<ServerList.size() ))
        	ProfileSelectedIndex = old_id; 
        else if(default_id!=-1)
        	ProfileSelectedIndex = default_id;
        
    	UpdateProfileLabel();
    }
    private void UpdateProfileLabel(){
    	ServerInfo si = null;
    	if(ProfileSelectedIndex!=-1)
    		si = ServerList.get(ProfileSelectedIndex);

    	// The label needs both a selection and loaded labels; otherwise the placeholder text is
    	// shown.
    	if((ProfileSelectedIndex!=-1)&&(ServerLabels.size()>0))
    		ComboEdit.setText( ServerLabels.get(ProfileSelectedIndex));
    	else
    		ComboEdit.setText( "-no profiles defined -");

    	
    	// Wake-on-LAN is offered only when the stored MAC has at least 12 characters.
    	if( (si!=null)&&(si.mac.length()>=12))
    		WolButton.setVisibility(View.VISIBLE);
    	else
    		WolButton.setVisibility(View.INVISIBLE);
    }
    private void DisconnectAllWidgets()
    {
    	 // On connection, the binder is cast to the service's interface, and the service is asked
    	 // to disconnect only if it reports being configured.
    	 ServiceConnection conn = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				debug("onServiceConnected");
				MusicWidgetService.IMusicServiceBinder myService = (MusicWidgetService.IMusicServiceBinder)service;
				if( myService.isConfigured())
				{
					debug("DisconnectFromServer");
					myService.DisconnectFromServer();
				}
				unbindService(this);
			}
        	 
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}};
		
		Intent i = new Intent();
		// The component is named explicitly. BIND_AUTO_CREATE creates the service if it is not
		// already running, so this call can start it just to have it disconnect.
		i.setClassName("com.galbevex.gremotepro", "com.galbevex.gremotepro.MusicWidgetService");
		// The binding is released once the service has been told.
		bindService(i, conn, Context.BIND_AUTO_CREATE);
    }
    void debug(String text)
    {
    	Log.d("GRemote", "Welcome: " + text);
    }
    
    
    /********************************************************************************************/
	/*  Menu initialization                                                                     */
	/********************************************************************************************/
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);


		// The item ids are the constants above, which onMenuItemSelected switches on.
		menu.add(0, WIFI_ID, 0, "Toggle WiFi").setIcon(R.drawable.ic_menu_wifi);
		menu.add(0, SETTINGS_ID, 0, "Preferences").setIcon(R.drawable.ic_menu_settings);
		menu.add(0, CHANGELOG_ID, 0, "Changelog").setIcon(R.drawable.ic_menu_about);
			
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case SETTINGS_ID:
			// This opens GRemotePreferences, a different activity from the Settings one opened by
			// the on-screen settings button.
			startActivity( new Intent(Welcome.this, GRemotePreferences.class) );
			break;
		case WIFI_ID:
			// Only this item returns directly; the other cases fall through to the superclass
			// call.
			ToggleWiFi();
			return true;
		case CHANGELOG_ID:
			final Changelog log = new Changelog(this);
			log.show();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	private void ToggleWiFi(){
		// Any earlier RadioManager that is still alive is stopped first; the current WiFi state
		// then decides which way the toggle goes.
		if( radio!=null )
		{
			if( radio.isAlive() )
				radio.Stop();
		}
		
		radio = new RadioManager(this, null, 60 );
		if( radio.isWifiEnabled() == true)
			radio.DisableWiFi(false);
		else
			radio.EnableWiFi();
	}
    
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Rebuilds both lists from the profile database and returns the index of the row whose column
	 * 4 is YES, or -1 if there is none. If several rows are marked, the last one wins.
	 */
	private int fillData() {
		int res=-1;
		ProfileProvider db=new ProfileProvider(this);
		
    	ServerList.clear();
    	ServerLabels.clear();
    	db.open();
    	Cursor c=db.getProfiles();
    	if (c.moveToFirst())
    	{
    		do 
    		{
    			String label;
    			if(c.getString(4).compareTo("YES")==0)
    			{
    				res = ServerLabels.size();
    			}
    			// Column 5 goes into the fourth argument, the same slot UDPReciver fills with the
    			// MAC. Column 2 is the address that the label below shows.
    			ServerInfo si = new ServerInfo(c.getLong(0),c.getString(1),c.getString(2),c.getString(5),c.getString(3),c.getString(4));
    			ServerList.add(si);

    			// An address containing ':' is labelled as Bluetooth; any other address is
    			// labelled as IP.
    			if( c.getString(2).contains(":") )
    				label =String.format("%s (BT:%s)", c.getString(1),c.getString(2));
    			else
    				label =String.format("%s (IP:%s)", c.getString(1),c.getString(2));
    			
    			// Long labels are cut to 22 characters plus three dots, so a 30-character label
    			// becomes 25 characters.
    			if(label.length()>25)
    			{
    				label=label.substring(0, 22);
    				label= label+"...";
    			}
    			ServerLabels.add(label);
    			
    	    }
    	    while (c.moveToNext());
    	}
    	c.close();
    	db.close();
    	
    	return res;
    }

}
