/*
 * Lists the stored profiles in one of three modes chosen by intent extras: picking the default
 * computer, picking a computer for a widget, or marking computers for deletion. On every resume,
 * fillData reloads the rows from ProfileProvider into ServerList and rebuilds the adapter. Taps
 * either toggle a row's deleteIt flag or set DefaultId. The Done button then applies the result:
 * it rewrites the default flags and deletes marked rows, or in widget mode it saves the chosen id
 * to the default shared preferences. ServersAdapter draws each row from ServerList and the same
 * mode flags.
 */
package com.galbevex.gremotepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProfilesForm extends ListActivity
{
	public static final int PROFILES_ADD_ID = 2;
	public static final int PROFILES_DEFAULT_ID = PROFILES_ADD_ID + 1;
	public static final int PROFILES_DEL_ID = PROFILES_ADD_ID + 2;

	private boolean isDefaultForm = false;
	private boolean returnWidgetComp = false;
	
	public static final int PP_ADD_ID = 5;
	public static final int PP_DEFAULT_ID = PP_ADD_ID + 1;
	public static final int PP_DEL_ID = PP_ADD_ID + 2;
	
	ArrayList<ServerInfo> ServerList; 
	
	TextView CancelButton; 
	TextView DoneButton;
	/**
	 * -1 means no selection. In default and widget mode this is the picked row id; in delete mode
	 * it is the row that fillData found flagged "YES".
	 */
	int DefaultId = -1;
	private int mAppWidgetId;

   	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.profiles);
     
        ServerList  = new ArrayList<ServerInfo>();
        
    	// The extras are dereferenced without a check, so the launching intent must carry them.
    	// Each mode flag is on when its string contains "Yes".
    	Bundle arg = getIntent().getExtras();
    	String isDefault = arg.getString("GRemoteProSelectDefaultForm");
    	if (isDefault != null && isDefault.contains("Yes")) {
    		isDefaultForm = true;
    	} else {
    		isDefaultForm = false;
    	}

    	isDefault = arg.getString("GRemoteProSelectWidgetComp");
    	if (isDefault != null && isDefault.contains("Yes")) {
    		returnWidgetComp = true;
    		// onResume runs fillData after onCreate, and fillData reassigns DefaultId from the
    		// database and, in widget mode, from the saved preference (-1 if none was ever saved),
    		// so this value is replaced.
    		this.DefaultId = arg.getInt("GRemoteProSelectWidgetProfileId");
    		this.mAppWidgetId = arg.getInt("GRemoteProWidgetId", -1);
    	} else {
    		returnWidgetComp = false;
    	}

        TextView tv = (TextView) findViewById(R.id.id_profiles_title);
        CancelButton = (TextView) findViewById(R.id.id_profiles_back);
        DoneButton = (TextView) findViewById(R.id.id_profiles_done);
        
    	if (isDefaultForm) {
    		tv.setText("Select default computer");
    		DoneButton.setText("Save");
    	} else {
    		if (returnWidgetComp) {
    			tv.setText("Select computer");
    			DoneButton.setText("Save");
    			// In widget mode the cancel label is emptied and no click listener is attached
    			// below, so the form is left through Done.
    			CancelButton.setText("");
    		} else {
    			tv.setText("Select computers to delete");
    			DoneButton.setText("Delete selected");
    		}
    	}
    	
        registerForContextMenu(getListView());
        
         
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {  
            
            @Override  
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id)  
            {  
                av.setSelection(pos);  
                // Returning false leaves the long press unconsumed, so the context menu registered
                // above can still open.
                return false;  
            }  
        });  
 
        if (!returnWidgetComp) {
        	CancelButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View pV) {    
        				finish();
        		}
        	});
        }        
        
        DoneButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View pV) {    
    			if (!returnWidgetComp) {
	            	// In delete mode this re-marks the database default before deleting. Each
	            	// deleteProfile then promotes the first remaining row if the default was among
	            	// those removed.
	            	if (DefaultId != -1) {
	            		setAsDefault(DefaultId);
	            	}
	            	
	            	for (int k=0; k<ServerList.size(); k++) {
	            		if (ServerList.get(k).deleteIt) {
	            			deleteSelected(ServerList.get(k).id);
	            		}
	            	}
	            	setResult(RESULT_OK);
	            	finish();
    			} else {
    				// In widget mode, having nothing picked ends the form with RESULT_CANCELED and
    				// saves nothing.
    				if(DefaultId == -1)
    				{
    					setResult(RESULT_CANCELED);
    					finish();
    				}
    				else
    				{
    					Log.d("GRemote", "WidgetProfileId: "+DefaultId+"  mAppWidgetId: "+mAppWidgetId);
    					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfilesForm.this);
    					SharedPreferences.Editor edit = prefs.edit();
    					// Saves the chosen profile row id and the widget id received in the
    					// extras, which is -1 when that extra was absent.
    					edit.putInt("WidgetProfileId", DefaultId);
    					edit.putInt("GRemoteProWidgetId", mAppWidgetId);
    					edit.commit();
    					setResult(RESULT_OK);
    					finish();
    				}
    			}
    		}
    	});
    }
    
    /**
     * Opens its own provider, copies every row into ServerList, and closes the cursor and the
     * provider before building the adapter.
     */
    private void fillData() {

        ProfileProvider db = new ProfileProvider(this);            

        ServerList.clear();
        
        db.open();
        Cursor c = db.getProfiles();
        if (c.moveToFirst()) {
            do {
            	// Passes the row's id, name, address, an empty string, password and isdefault
            	// text, in that order.
            	ServerList.add(new ServerInfo(c.getInt(0), c.getString(1), c.getString(2), "", c.getString(3), c.getString(4)));
            	// If several rows are flagged, the last one read sets DefaultId.
            	if (c.getString(4).contains("YES")) {
            		DefaultId = (int)c.getLong(0);
            	}
            } while (c.moveToNext());            
        }
        c.close();
        db.close();

        // With no rows, widget mode shows a dialog that can open AddProfileForm; the other modes
        // show a short toast.
        if (ServerList.size() == 0) {
        	if (returnWidgetComp) {
        		new AlertDialog.Builder(ProfilesForm.this)
    	           .setTitle("Warning")
    	           .setMessage("No profiles defined. Do you want do add new one?")
    	           .setCancelable(false)
    	           .setNegativeButton("No", null)
    	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dlg, int sumthin) {
    	        		ProfilesForm.this.startActivity(new Intent(ProfilesForm.this, AddProfileForm.class));             		
    	        		}})
    	           .show();
        	} else {
        		Toast.makeText(this, "No profiles defined", Toast.LENGTH_SHORT).show();
        	}
        }
        
    	if (returnWidgetComp) {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		// In widget mode the saved widget choice replaces the database default found in the
    		// loop above.
    		this.DefaultId = prefs.getInt("WidgetProfileId", -1);
    	}
        
        setListAdapter(new ServersAdapter(this, ServerList));

    }

    @Override
    public void onResume() {
    	super.onResume();
		fillData();
    }

    class ServersAdapter extends ArrayAdapter<ServerInfo> {
        Activity context;
        ArrayList<ServerInfo> list;

        ServersAdapter(Activity context, ArrayList<ServerInfo> list) {
            super(context, R.layout.settings_item, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A new row is inflated on every call and convertView is ignored.
        	View row = context.getLayoutInflater().inflate(R.layout.settings_item, null);
	        TextView label = (TextView) row.findViewById(R.id.settings_item_text);
	        label.setText(list.get(position).name);
	        
	        TextView addr = (TextView) row.findViewById(R.id.settings_item_subtext);
	        addr.setText("Address: " + list.get(position).address);
	        
	        ImageView icon = (ImageView) row.findViewById(R.id.settings_item_icon);
	
	        if (list.get(position).address.contains(":")) {
	        	icon.setImageResource(R.drawable.bt_icon);
	        } else {
	        	icon.setImageResource(R.drawable.ip_icon);
	        }
	
	        icon = (ImageView) row.findViewById(R.id.settings_item_more_icon);

	        // In default and widget mode only the DefaultId row gets the default marker, and other
	        // rows keep the layout's image. In delete mode each row shows a checked or unchecked
	        // box from deleteIt.
	        if (isDefaultForm || returnWidgetComp) {
	        	if (DefaultId != -1) {
	        		if (DefaultId == list.get(position).id) {
	        			icon.setImageResource(R.drawable.profiles_default);
	        		} 
	        	}
	        } else {
		        if (list.get(position).deleteIt) {
		        	icon.setImageResource(R.drawable.profiles_chk);	
		        } else {
		        	icon.setImageResource(R.drawable.profiles_chk_un);	
		        }
	        }
        	return row;
        }
    }	

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	if(position>=0) {
    		if (!isDefaultForm && !returnWidgetComp) {
    			// Delete mode toggles the mark; the other modes only move DefaultId. The database
    			// is not touched until Done is pressed.
    			ServerList.get(position).deleteIt = !ServerList.get(position).deleteIt;
    		} else {
    			DefaultId = (int) ServerList.get(position).id;
    		}
        	// Rebuilding the adapter redraws every row with the new marks.
        	setListAdapter(new ServersAdapter(this, ServerList));
    	}
    }
    
    private void deleteSelected(long id) {
        // Each call opens and closes its own provider, so deleting several rows opens the database
        // once per id.
        ProfileProvider db = new ProfileProvider(this);            

        db.open();

        db.deleteProfile(id);
        
        db.close();
    }

    /**
     * Rewrites every row, setting "YES" on the row with this id and "NO" on all others. It returns
     * that row's cursor position, or -1 when the id is missing; for example, the third row gives
     * 2.
     */
    private int setAsDefault(long id) {
    	
    	int res = -1;
    	
        ProfileProvider db = new ProfileProvider(this);            

        db.open();
        Cursor c = db.getProfiles();

        if (c.moveToFirst()) {
            do {
            	if (c.getLong(0) == id) {
            		res = c.getPosition();
            		db.updateProfile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), "YES", c.getString(5));
            	} else {
            		db.updateProfile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), "NO", c.getString(5));
            	}
            } while (c.moveToNext());
        }
        c.close();

        db.close();

        setListAdapter(new ServersAdapter(this, ServerList));
    	
        return res;
    }
    

}
