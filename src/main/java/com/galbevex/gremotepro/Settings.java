/*
 * Shows a full-screen list of four settings entries and opens the matching screen when one is
 * tapped. fillData builds the rows and a new adapter. onResume calls it again, so the list is
 * rebuilt each time the screen returns. The back label only finishes the activity.
 */
package com.galbevex.gremotepro;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Settings menu list
 */
public class Settings extends ListActivity {
	
	ArrayList<SettingsItem> SettingsList = null;
	TextView BackButton = null;
	
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The title feature must be requested before setContentView, which comes a few lines
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.settings);
		
		SettingsList = new ArrayList<SettingsItem>();
		
		fillData();
		
		registerForContextMenu(getListView());
		
		getListView().setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id)
			{
				// Returning false leaves the long press unconsumed, so the context menu registered
				// for the list opens next.
				av.setSelection(pos);
				// run Activity.openContextMenu
				return false;
			}
        });

		BackButton = (TextView) findViewById(R.id.id_settings_back);
	    BackButton.setOnClickListener(new OnClickListener() {
            
			@Override
            public void onClick(View v) {
				
            	Settings.this.finish();
            	
            } // end onClick

        });
	} // end onCreate()

	private void fillData() {
		SettingsList.clear();
		
		SettingsList.add(new SettingsItem("Add computer", "Tap here to add new computer", R.drawable.settings_add_comp));
		SettingsList.add(new SettingsItem("Delete computer", "Tap here to remove computer", R.drawable.settings_remove_comp));
		SettingsList.add(new SettingsItem("Select default", "Select what computer you want connect by default", R.drawable.settings_default_comp));
		SettingsList.add(new SettingsItem("About", "Read information about this program", R.drawable.settings_about));

		setListAdapter(new SettingsAdapter(this, SettingsList));
	}

	@Override
	public void onResume() {
		super.onResume();
		fillData();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions follow the order of the items added in fillData, so reordering those rows
		// changes what each tap opens.
		switch(position)
		{
			case 0:	
				{
					startActivity(new Intent(this, AddProfileForm.class));
				}
				break;
			
			case 1:
				{
					Intent i = new Intent(this, ProfilesForm.class);
					// The same ProfilesForm serves both deleting and choosing a default; this
					// extra, No here and Yes below, tells it which.
					i.putExtra("GRemoteProSelectDefaultForm", "No");
					startActivity(i);
				}
				break;

			case 2:
				{
					Intent i = new Intent(this, ProfilesForm.class);
					i.putExtra("GRemoteProSelectDefaultForm", "Yes");
					startActivity(i);
				}
				break;
				
			case 3:
				{
					startActivity(new Intent(this, About.class));
				}
				break;
				
				
		}
	}
	
	/**
	 * Plain row data: a title, a subtitle and a drawable resource id for the icon.
	 */
	private class SettingsItem
	{
		String	text;
		String	subtext;
		int		icon;
		
		SettingsItem(String Text, String Subtext, int Icon)
		{
			text = Text;
			subtext = Subtext;
			icon = Icon;
		}
	}
	
	class SettingsAdapter extends ArrayAdapter<SettingsItem> 
	{
		Activity context;
		ArrayList<SettingsItem> list;
		
		SettingsAdapter(Activity context,  ArrayList<SettingsItem> list)
		{
			// The base adapter gets the same list, so its item count follows SettingsList.
			super(context, R.layout.settings_item, list);
			this.context = context;
			this.list = list;
		}
		
		@Override
		public View getView(int position, View convertview, ViewGroup parent)
		{
			
			// Inflates a new row on every call instead of reusing convertview, then fills it from
			// the item at position. Every row gets the same settings_more icon at its end.
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.settings_item, null);

			TextView text			= (TextView)row.findViewById(R.id.settings_item_text);
			text.setText(list.get(position).text);
			TextView subtext		= (TextView)row.findViewById(R.id.settings_item_subtext);
			subtext.setText(list.get(position).subtext);
			ImageView icon			= (ImageView)row.findViewById(R.id.settings_item_icon);
			icon.setImageResource(list.get(position).icon);
			ImageView more_icon		= (ImageView)row.findViewById(R.id.settings_item_more_icon);
			more_icon.setImageResource(R.drawable.settings_more);
			
			
			return(row);
		}
	}
	
}
