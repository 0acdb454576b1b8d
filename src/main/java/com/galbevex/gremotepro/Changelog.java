/*
 * Shows a dialog of release notes, newest version first, with an OK button that closes it.
 * onCreate inflates the layout and then calls addChange once per version. Each call appends a bold
 * version label and an indented block of that version's notes to the llChanges container, so the
 * order on screen is the order of the calls, not of the fields. getChangesStr turns each note
 * array into one multi-line string.
 */
package com.galbevex.gremotepro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Changelog extends Dialog
{
	LinearLayout llChanges;
	/**
	 * Kept so that addChange can create TextViews at runtime.
	 */
	Context ctx;
	
	/**
	 * Each array holds one version's lines. A new release needs an array plus an addChange call
	 * placed where its entry should appear.
	 */
	String[] changes_1_5_0_25 = { "- fixed network unreachable problem after device wake up"};
	
	String[] changes_1_5_0_12 = { "- added support for 3G connection",
								  "- better communication",
								  "- minor fixes"};

	String[] changes_1_4_9_32 = { "- Added incomming/End call events for widget and application",
								  "- Added support for small screens (QVGA, confirmation needed)",
								  "- Touchpad should work more smoothly"};
	
	String[] changes_1_4_8_12 = { "- GRemotePro can be minimized now, please use Home button", 
		  						  "- Added tip about playlist/explorer limits",
		  						  "- Removed automatick wake up service - modern devices does not allow use GSensor in sleep mode"};
	
	String[] changes_1_4_7_101 = { "- Wake on Lan feature added, please update server to fill MAC address automatically, and create profiles again",  
	      						  "- Profile window keep results after screen rotation",
	      						  "- Please create profiles again"};
	
	String[] changes_1_4_5_47 = { "- Fixed FC on Desire when you try to use BT profiles", 
	      						  "- Tunned GMouse and GRace"};
	
	String[] changes_1_4_5_36 = { "- GRemote Music Widget added" }; 
	
	String[] changes_1_4_3_51 = { "- fixed FC in some situation when device lost connection"}; 
	
	String[] changes_1_4_2_31 = { "- fixed \"Can't connect to server!\" message just after wake up"}; 
	
	String[] changes_1_4_1_27 = { "- better power management for BT" }; 
	
	String[] changes_1_4_0_23 = { "- some small fixes", 
	      						  "- a lot of changes on the server side",
	      						  "- new price for server - $9.95"};
	
	String[] changes_1_3_6_37 = { "- new GUI for settings menu", "- added ping to zoom for devices with multitouch", "- this changelog window changed ;)" };   
	String[] changes_1_3_3_80 = { "- this changelog window added",
				                  "- fixed problem, that caused Force Close during launching profile when the hardware keyboard was open",
				                  "- added landscape background for Welcome screen"};
	
	public Changelog(Context ctx) 
	{
		super(ctx);
		this.ctx = ctx;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.changelog);
		setTitle("GRemotePro changelog:");
		
		Button buttonOK = (Button) findViewById(R.id.buttOK);
		buttonOK.setOnClickListener(new OKListener());
					
		// Must be looked up before any addChange call, because addChange appends into this
		// container.
		llChanges = (LinearLayout) findViewById(R.id.llChanges);
		
		addChange("1.5.0.25", changes_1_5_0_25);
		addChange("1.5.0.12", changes_1_5_0_12);
		addChange("1.4.9.32", changes_1_4_9_32);
		addChange("1.4.8.12", changes_1_4_8_12);
		addChange("1.4.7.101", changes_1_4_7_101);
		addChange("1.4.5.47", changes_1_4_5_47);
		addChange("1.4.5.36", changes_1_4_5_36);
		addChange("1.4.3.51", changes_1_4_3_51);
		addChange("1.4.2.31", changes_1_4_2_31);
		addChange("1.4.1.27", changes_1_4_1_27);
		addChange("1.4.0.23", changes_1_4_0_23);
		addChange("1.3.6.37", changes_1_3_6_37);
		addChange("1.3.3.80", changes_1_3_3_80);
	}
	
	/**
	 * Adds a newline after every entry, including the last, so {"a","b"} yields "a\nb\n" and an
	 * empty array yields "".
	 */
	private String getChangesStr(String[] tabChanges)
	{
		String strChanges = "";
		for (int i = 0; i < tabChanges.length; i++)
			strChanges += tabChanges[i] + "\n";
				
		return strChanges;
	}
	
	/**
	 * The OK button only dismisses the dialog.
	 */
	private class OKListener implements View.OnClickListener 
	{  
        public void onClick(View v) 
        {
            dismiss();
        }
    }  	
	
	private void addChange(String ver, String[] changes)
	{
		TextView tvVer = new TextView(ctx);
		tvVer.setText(ver);
		tvVer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		// setPadding takes pixels. The notes use 20 and the label uses 10, so each notes block
		// sits indented under its version label.
		tvVer.setPadding(10, 0, 10, 0);
		llChanges.addView(tvVer);
    		
		TextView tvChanges = new TextView(ctx);
		// setTextSize with a single float uses scaled pixels, so the notes scale with the user's
		// font setting.
		tvChanges.setTextSize(12);
		tvChanges.setText(getChangesStr(changes));
		tvChanges.setPadding(20, 0, 20, 0);
		llChanges.addView(tvChanges);
	}
}
