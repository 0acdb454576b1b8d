/*
 * Lets the user type a profile name, address and MAC and save them as a stored profile, or fill
 * those fields from servers found on the network. Find clears the list, records whether WiFi was
 * on, and asks a RadioManager to enable it. When that reports done or timeout, StartSearching runs
 * a UDPReciver whose messages reach handler on the main thread. Each answering server is added
 * once and the adapter is rebuilt, and finishing or canceling restores WiFi to off if it was off
 * before. Tapping a found server copies it into the form, and Save validates and stores it.
 */
package com.galbevex.gremotepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AddProfileForm extends ListActivity
{
	TextView AddButton;
	TextView FindButton;
	TextView CancelButton;
	
	ArrayList<ServerInfo> ServerList;
	/**
	 * Menu.FIRST is 1, so this item id is 2.
	 */
	public static final int WIFI_ID = Menu.FIRST+1;
	
	ProgressDialog pd;
	
	/**
	 * Captured in FindClick before WiFi is enabled; the handlers read it to decide whether to turn
	 * WiFi back off.
	 */
	boolean oldWiFiState;
	/**
	 * Only one RadioManager is kept here; a running one is stopped before a new one replaces it.
	 */
	RadioManager radio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		setContentView(R.layout.add_profile_form);
		
		AddButton = (TextView) findViewById(R.id.id_add_save);
		AddButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				SaveClick();
			}
		});
		
		CancelButton = (TextView) findViewById(R.id.id_add_cancel);
		CancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		
		FindButton = (TextView) findViewById(R.id.id_add_find_button);
		FindButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				FindClick();
			}
		});
		
		ServerList = new ArrayList<ServerInfo>();
		
		setListAdapter(new ServersAdapter(this, ServerList));
	}
	
	//---- menu events handler -----
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, WIFI_ID, 0, "Toggle WiFi") .setIcon(R.drawable.ic_menu_wifi);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case WIFI_ID:
				ToggleWiFi();
				break;
		}
		// The superclass is still called after the toggle, so default menu handling continues.
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void ToggleWiFi()
	{
		if (radio != null && radio.isAlive())
			radio.Stop();
		
		// No handler is passed, so the outcome of a menu toggle is not reported back to this
		// activity.
		radio = new RadioManager(this, null, 60);
		if (radio.isWifiEnabled())
			radio.DisableWiFi(false);
		
		else
			radio.EnableWiFi();
	}
	
	private void SaveClick()
	{
		TextView nameView = (TextView) findViewById(R.id.add_name);
		String name = nameView.getText().toString();
		TextView addressView = (TextView) findViewById(R.id.add_ip);
		String address = addressView.getText().toString();
		TextView macView = (TextView) findViewById(R.id.add_mac);
		String mac = macView.getText().toString();
	
		// The name must be non-empty and the address at least three characters long, so "ab" is
		// rejected and "a.b" passes. Only the first failing rule shows an alert, and the form
		// stays open.
		if (name.length() < 1)
		{
			new AlertDialog.Builder(this).setTitle("Error").setMessage("Please enter profile name!!!").setIcon(
		    	    android.R.drawable.ic_dialog_alert).setPositiveButton("OK", null).show();
		}
		else if (address.length() < 3)
		{
			new AlertDialog.Builder(this).setTitle("Error").setMessage("Please enter correct address!!!").setIcon(
	    	    android.R.drawable.ic_dialog_alert).setPositiveButton("OK", null).show();
		}
		else
		{
			// Password and default flag are stored as empty strings, and the MAC is stored even
			// when left empty.
			AddProfile2DB(name, address, "", "", mac);
			Toast.makeText(this, "Profile saved.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	private void FindClick()
	{
		// Clearing the list and rebuilding the adapter empties the visible list before a new
		// search starts.
		ServerList.clear();
		UpdateList();

		Handler wifiHandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					// Both done and timeout lead to a search, so searching starts even when
					// enabling WiFi did not report success.
					case RadioManager.FRadioState.RES_DONE:
						StartSearching();
						break;
					
					case RadioManager.FRadioState.RES_TIMEOUT:
						StartSearching();
						break;
						
					case RadioManager.FRadioState.RES_CANCEL:
						// After a canceled radio step, WiFi is switched off again only if it was
						// off before Find was pressed.
						if (!oldWiFiState) 
							radio.DisableWiFi(true);	
						break;
						
					default:
						break;
				}
			};
		};
		
		if (radio != null && radio.isAlive())
			radio.Stop();
		
		radio = new RadioManager(this, wifiHandler, 15);
		// This must be read before EnableWiFi, or the state being recorded would already be the
		// enabled one.
		oldWiFiState = radio.isWifiEnabled();
		radio.EnableWiFi();
	}
	
	private void StartSearching()
	{
		// Each call starts a new receiver thread that reports to the handler field.
		UDPReciver udpReceiver = new UDPReciver(handler);
		udpReceiver.start();
		
		pd = ProgressDialog.show(AddProfileForm.this, "Searching network...", "Please wait...", true);
		pd.setCancelable(true);
		pd.setOnCancelListener(new OnCancelListener()
		{
			public void onCancel(DialogInterface dialog) 
			{
				pd.dismiss();
				// udpReceiver is captured from the enclosing method, so this stops the receiver
				// started in the same call.
				udpReceiver.CancelSearch();
				Toast.makeText(AddProfileForm.this, "Searching canceled.", Toast.LENGTH_SHORT).show();
		   }
		});
	}
	
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// server answered
				case MainWindow.FConst.MSG_SEARCH_RES:
				{
					// For this code, obj carries the ServerInfo of the answering server.
					ServerInfo si = (ServerInfo) msg.obj;
					addServer(si.name, si.address, si.mac);
					UpdateList();
					
					// The wording follows the list size after duplicates are dropped: a third
					// distinct server shows "Three servers found...", and a seventh falls back to
					// "Please wait...".
					switch (ServerList.size()) 
					{
						case 1:
							pd.setMessage("One server found...");
							break;
						case 2:
							pd.setMessage("Two servers found...");
							break;
						case 3:
							pd.setMessage("Three servers found...");
							break;
						case 4:
							pd.setMessage("Four servers found...");
							break;
						case 5:
							pd.setMessage("Five servers found...");
							break;
						case 6:
							pd.setMessage("Six servers found...");
							break;
						default:
							pd.setMessage("Please wait...");
							break;
					}
					break;
				}
				
				// search complete
				case MainWindow.FConst.MSG_SEARCH_FINISHED:
					if (!oldWiFiState)
						radio.DisableWiFi(true);
					pd.dismiss();
					break;
					
				// query failed
				case MainWindow.FConst.MSG_SEARCHING_FAILED:
					pd.dismiss();
					new AlertDialog.Builder(AddProfileForm.this).setTitle("Searching filed.").setMessage("Can't send query message. Ensure you have WiFi enabled.").setIcon(
			    	    android.R.drawable.ic_dialog_alert).setPositiveButton("OK", null).show();
					
					break;
					
				// search canceled
				case MainWindow.FConst.MSG_SEARCH_CANCELED:
					// The dialog was already dismissed by its cancel listener, so only the WiFi
					// state is restored here.
					if (!oldWiFiState)
						radio.DisableWiFi(true);
					break;
					
				// bluetooth could not be enabled
				case MainWindow.FConst.BT_ENABLING_FAILED:
					// The Bluetooth codes only change the text of the same progress dialog or
					// dismiss it; each alert case dismisses it first.
					pd.dismiss();
					new AlertDialog.Builder(AddProfileForm.this).setTitle("Warning").setMessage("Can't enable bluetooth radio!").setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("OK", null).show();
					break;
					
				// no paired devices
				case MainWindow.FConst.BT_NO_PAIRED_DEVICES:
					pd.dismiss();
					new AlertDialog.Builder(AddProfileForm.this).setTitle("Warning").setMessage("You don't have paired devices. To create bluetooth profile you need to pair device first.")
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("OK", null).show();
					break;
					
				case MainWindow.FConst.BT_ENABLING:
					pd.setMessage("Enabling Bluetooth...");
					break;
					
				case MainWindow.FConst.BT_DISABLING:
					pd.setMessage("Disabling bluetooth...");
					break;
					
				case MainWindow.FConst.BT_SEARCH_DONE:
					pd.dismiss();
					break;
					
				case MainWindow.FConst.BT_CHECKING_PAIRED_DEVICES:
					pd.setMessage("Checking paired devices...");
					break;
					
				case MainWindow.FConst.BT_CHECKING_DEVICE:
					// obj is joined by string concatenation, so an obj of "PC" shows "Checking
					// device PC...".
					pd.setMessage("Checking device "+msg.obj+"...");
					break;
			}
		};
	};
	
	/**
	 * The provider is opened for this one insert and closed right after, so no database connection
	 * is held between saves.
	 */
	private void AddProfile2DB(String Name, String Address, String Password, String isdefault, String mac) 
	{
		ProfileProvider db = new ProfileProvider(this);
        db.open();
        
        db.insertProfile(Name, Address, Password, isdefault, mac);
		
        db.close();
	}
	
	/**
	 * Rows are read straight from the shared ServerList that the adapter was built with.
	 */
	class ServersAdapter extends ArrayAdapter<ServerInfo> 
	{
		Activity context;
		ArrayList<ServerInfo> list;
		
		ServersAdapter(Activity context, ArrayList<ServerInfo> list)
		{
			super(context, R.layout.settings_item, list);
			
			this.context=context;
			this.list = list;
		}
		 
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = context.getLayoutInflater().inflate(R.layout.settings_item, null);
			
			TextView text = (TextView) row.findViewById(R.id.settings_item_text);
			text.setText(list.get(position).name);
			
			TextView subtext = (TextView) row.findViewById(R.id.settings_item_subtext);
			subtext.setText("Address: "+list.get(position).address);
			
			ImageView icon = (ImageView) row.findViewById(R.id.settings_item_icon);
			if (list.get(position).address.contains(":"))
				icon.setImageResource(R.drawable.bt_icon);
			else icon.setImageResource(R.drawable.ip_icon);
			
			return(row);
		}
	}

	/**
	 * Only fills the form fields; nothing is stored until Save is pressed.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id)
	{
		TextView nameView = (TextView) findViewById(R.id.add_name);
		nameView.setText(ServerList.get(position).name);
		
		TextView addressView = (TextView) findViewById(R.id.add_ip);
		addressView.setText(ServerList.get(position).address);
		
		TextView macView = (TextView) findViewById(R.id.add_mac);
		macView.setText(ServerList.get(position).mac);
	}
   
    /**
     * Scans the list linearly and skips a server only when name, address and MAC all match, so the
     * same name and address with a different MAC is added as a second entry.
     */
    public void addServer(String name, String ip, String mac) 
    {
    	ServerInfo si;
    	
    	for (int k=0; k<ServerList.size(); k++)
    	{
    		si = ServerList.get(k);
    		if (si.name.equals(name) && si.address.equals(ip) && si.mac.equals(mac))
    			return;
    	}
    	
    	ServerList.add(new ServerInfo(0, name, ip, mac, "", ""));
    }
    
    /**
     * A new adapter is set on each update rather than notifying the existing one of changes.
     */
    public void UpdateList()
    {
    	setListAdapter(new ServersAdapter(this, ServerList));
    }
}
