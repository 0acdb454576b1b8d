/*
 * Keeps a home-screen music widget connected to a remote player server and redraws it on each
 * start intent. Widget buttons and a repeating UPDATE alarm arrive through onStart, which sends
 * player commands, counts toward a timeout and rebuilds the RemoteViews from WidgetState.
 * ConnectGComm reads the chosen profile, may power up WiFi, and starts a GComm channel whose
 * packets come back through the OnGCommReceive handler to DataReceived. DataReceived sets
 * WidgetState, the track text and the times that the next render shows, and a phone-state listener
 * pauses and resumes playback around calls.
 */
package com.galbevex.gremotepro;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

public class MusicWidgetService extends Service {


	/**
	 * Byte codes held in WidgetState. The render chain in onStart picks the button layout and
	 * title from them, and DataReceived and the connect and disconnect methods set them.
	 */
	public class tWidgetState {
		public static final byte WS_PLAYING = 0x01;
		public static final byte WS_PAUSED = 0x02;
		public static final byte WS_STOPPED = 0x03;
		public static final byte WS_DISCONNECTED = 0x04;
		public static final byte WS_NOTRUNNING = 0x05;
		public static final byte WS_ENABLING_BT = 0x06;
		public static final byte WS_ENABLING_WIFI = 0x07;
		public static final byte WS_CONNECTING = 0x08;
	}
	
	/**
	 * Lets a bound client end the server connection and check whether a widget profile has been
	 * chosen.
	 */
	public interface IMusicServiceBinder {
		void DisconnectFromServer();
		boolean isConfigured();
	}


	public class MusicServiceBinder extends Binder implements IMusicServiceBinder {
		public void DisconnectFromServer() {
			DisconnectGComm();
		}

		/**
		 * A profile counts as configured once the WidgetProfileId preference holds anything other
		 * than the -1 default.
		 */
		public boolean isConfigured() {
			return getProfileId()!=-1;
		}
	}	

	/**
	 * Set when a ringing call paused playback, so that the next idle state sends play. Cleared
	 * whenever the phone goes idle.
	 */
	boolean needResumePlaying = false;

	private WifiManager mWm;
	TelephonyManager telMgr;
	PhoneStateListener phoneListener;
	
	/**
	 * Longest title shown. Longer titles scroll in a window of this many characters.
	 */
	public static final int MAX_TITLE_LEN = 45;
	public static final String UPDATE = "UPDATE";
	public static final String CMD_CONNECT = "GW_CONNECT";
	public static final String CMD_DISCONNECT = "GW_DISCONNECT";
	public static final String CMD_PLAY = "GW_PLAY";
	public static final String CMD_PAUSE = "GW_PAUSE";
	public static final String CMD_NEXT = "GW_NEXT";
	public static final String CMD_PREV = "GW_PREV";
	public static final String CMD_POWERUP = "GW_POWERUP";
	public static final String CMD_POWERDOWN = "GW_POWERDOWN";
	public static final String CMD_STOP = "GW_STOP";
	public static final String CMD_LIST = "GW_LIST";

	/**
	 * Live server channel, or null when disconnected. Every send is guarded by a null check on it,
	 * except the ones made from DataReceived.
	 */
	GComm comm = null;
	
	/**
	 * Whether this connection may switch WiFi on and off. The profile's address can turn it off in
	 * ConnectGComm.
	 */
	boolean ManageWiFiPower = false;
	
	/**
	 * True only if ConnectGComm itself switched WiFi on, so DisconnectGComm switches it off again
	 * just in that case.
	 */
	boolean disableWiFiOnExit = false;
	
	@SuppressWarnings("unused")
	boolean disableBtOnExit = false;
	
	/**
	 * Counts UPDATE ticks since the last received packet. It starts at -10 while WiFi is coming
	 * up, and the connection is dropped once it reaches TCPIP_TIMEOUT.
	 */
	int TimeOutCounter = 0;
	String Password = "";
	String Address = ""; 
	
	boolean Logged = false;
	
	/**
	 * Track length and position, in the seconds that onStart formats as m:ss. They come from
	 * ExListEntryPos packets.
	 */
	int WinampTrackLen;
	int WinampTrackPos;

	/**
	 * Scroll offset into the full title. It is advanced once per UPDATE and reset to 0 when a new
	 * title arrives or on disconnect.
	 */
	int WinampRollPos = 0;
	String WinampTrack = "";
	/**
	 * True only while playing, so that position and length are added to the scrolled text.
	 */
	boolean WinampAddTime = false;
	String Title = "- not connected -";
	String Name;
    byte WidgetState = tWidgetState.WS_DISCONNECTED;

    /**
     * Widget id from the latest intent. It is used for the click intents, the alarm and the update
     * call.
     */
    int mAppWidgetId;
	
	private MusicServiceBinder myMusicServiceBinder = new MusicServiceBinder();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return myMusicServiceBinder;
	}


    /**
     * A Handler built without a looper binds to the thread that creates the service, so
     * DataReceived runs on the same thread as onStart and shares its fields without locking.
     */
    Handler OnGCommReceive = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // MSG_GCOMM carries a DatagramPacket in obj. MSG_BT_TIMEOUT and MSG_CONN_WARN only log.
            if (msg.what==MainWindow.FConst.MSG_GCOMM) { // message received
                DatagramPacket p = (DatagramPacket) msg.obj;
                DataReceived(p);
            }
            if (msg.what==MainWindow.FConst.MSG_BT_TIMEOUT) { // connection timeout
                debug("Bluetooth connection timeout!");
            }
            if (msg.what==MainWindow.FConst.MSG_CONN_WARN) { // connecting
                debug("Connecting...");
            }
        }
    };
	
	/**
	 * The service stops at once if no profile is chosen, so mWm and the call listener exist only
	 * for configured widgets.
	 */
	@Override
	public void onCreate() {
		debug("onCreate");
		
		if (getProfileId()==-1)
		{
			debug("Finalize service - widget not configured.");
			this.stopSelf();
				
		} else
		{
			mWm = (WifiManager) getSystemService(WIFI_SERVICE);

			this.InitCallEventListener();
			
		}
		
	}

	/**
	 * Drops the server link first, then unregisters the call listener by listening for nothing.
	 */
	@Override
	public void onDestroy() {
		debug ("onDestroy");
		DisconnectGComm();
		if (telMgr!=null) telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	void debug(String text)
	{
	}
	
	/**
	 * Handles widget clicks and alarm ticks, then always redraws the widget from current state. A
	 * null intent only reaches the superclass.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent==null)
		{
			super.onStart(intent, startId);
		} else
		{
			final String command = intent.getAction();
			Bundle bm = intent.getExtras();
			// Intents without extras are not handled here: getExtras would return null.
			mAppWidgetId = bm.getInt( "appWidgetId");
			
			if (command.equals(CMD_CONNECT))
			{
				// A second connect while a channel exists is ignored. The alarm starts only after
				// a successful connect.
				if (comm==null)
					if (this.ConnectGComm()) MusicWidget.setAlarm(this.getApplicationContext(), mAppWidgetId, 1000);
			}

			if (command.equals(CMD_DISCONNECT)) DisconnectGComm();
			// Every GW_ command, connect and disconnect included, goes to SendCommandToServer. For
			// GW_DISCONNECT the call above has already cleared comm, so nothing is sent.
			if (command.contains("GW_")) SendCommandToServer(command);
			
			String WinampTitle = "";
			if (command.equals(UPDATE))
			{

				// Each tick both scrolls the title by one character and moves the timeout one step
				// closer.
				WinampRollPos++;
				TimeOutCounter++;
				
				if (comm !=null)
				{
					comm.SendEchoPing();

					// Negative only after ConnectGComm set -10 to wait for WiFi. Ten ticks later
					// the counter passes 0 and the wait ends without an access point check.
					if (TimeOutCounter<0) // Waiting for technology enabling
					{
						if (mWm.getWifiState()==WifiManager.WIFI_STATE_ENABLED) // wifi
						{
							WifiInfo wi = mWm.getConnectionInfo();
							String bssid = null;
							// A BSSID means WiFi is associated with an access point. Only then
							// does the channel start and the counter drop to 0.
							try{ bssid = wi.getBSSID();} catch (Exception e) {}; 
							
							if ((bssid!=null) && (bssid.length()>0)) 
							{
								WidgetState  = tWidgetState.WS_CONNECTING;
								TimeOutCounter = 0; // access point associated
								debug("WiFi -> Enabled");
								comm.start();
							};
							
							Title = "Connecting to access point...";
						}
					}
				}

				// Disconnection time
				if (TimeOutCounter>=MainWindow.FConst.TCPIP_TIMEOUT) // Connection timeout, when music server does not respond, or during enabling stuff
				{
					DisconnectGComm();
					// The toast shows only on the tick that reaches the limit exactly. AuthRej,
					// ServerShutdown and DemoFrame set the counter to the limit, so the next tick
					// makes it limit+1 and disconnects with only their own message shown.
					if (TimeOutCounter==MainWindow.FConst.TCPIP_TIMEOUT)
					{
						Toast.makeText(this, "Connection timeout. Disconnected.", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			// update interface according current state
			
			// retrieve the widget's remote view
			RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(),
					R.layout.music_widget_layout);

			
			// retrieve the app widget manager
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getApplicationContext());
			
			// Builds the scrolled track text used only in the playing state. With no track text,
			// WinampTitle stays empty.
			if (WinampTrack.length()>0) // make rolling text
			{
				String fullTitle;
				
				// Example: len 200 and pos 65 give "3:20" and "1:05", so the text is "Song
				// 1:05/3:20 *** ". The position then steps by one per render until the server
				// sends new times.
				if (WinampAddTime) 
				{
					int min = WinampTrackLen/60;
					int sec = WinampTrackLen%60;
					final String Time = String.format("%d:%02d", min, sec);

					min = WinampTrackPos/60;
					sec = WinampTrackPos%60;
					final String Pos = String.format("%d:%02d", min, sec);					
					
					fullTitle = WinampTrack + " " + Pos + "/" + Time + " *** "; 
					// Counts position locally, once per render, between the server's ExListEntryPos time
					// packets.
					WinampTrackPos++;
				}
				else fullTitle = WinampTrack;
				
				// Example: a 60-character title with roll position 10 gives chars 10..59 followed
				// by chars 0..9, cut to 45. Past the end the position wraps to 1, not 0.
				if (fullTitle.length()>MAX_TITLE_LEN) // roll text longer than MAX_TITLE_LEN
				{
					if (WinampRollPos>fullTitle.length()) WinampRollPos=1;
					WinampTitle = fullTitle.substring(WinampRollPos, fullTitle.length());
					WinampTitle += fullTitle.substring(0, WinampRollPos);
					if (WinampTitle.length()>MAX_TITLE_LEN) WinampTitle = WinampTitle.substring(0, MAX_TITLE_LEN);
				}
				else 
				{
					// With times added, this strips "*** " and leaves one trailing space. The
					// caller's text must have at least four characters here.
					WinampTitle = fullTitle.substring(0, fullTitle.length() - 4); // drop the last four characters
				}
			}
			
		
			// Each state branch sets the title and which of the five buttons show, and what each
			// sends. A disconnected widget also stops the alarm, which ends further UPDATE ticks.
			if (WidgetState == tWidgetState.WS_DISCONNECTED)
            {
				Title = "- not connected -";
			
				remoteView.setOnClickPendingIntent(R.id.widget_button1, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_CONNECT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button5, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_LIST, mAppWidgetId));
				remoteView.setImageViewResource(R.id.widget_button5, R.drawable.music_list);
				remoteView.setImageViewResource(R.id.widget_button1, R.drawable.music_connect);
				remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
				
				// disable alarm
				MusicWidget.setAlarm(this.getApplicationContext(), mAppWidgetId, -1);
				
			} else 
				if (WidgetState == tWidgetState.WS_CONNECTING)
            {
				Title = "Connecting to " +Name +"...";
			
				remoteView.setOnClickPendingIntent(R.id.widget_button1, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_DISCONNECT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button5, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_LIST, mAppWidgetId));
				remoteView.setImageViewResource(R.id.widget_button1, R.drawable.music_disconnect);
				remoteView.setImageViewResource(R.id.widget_button5, R.drawable.music_list);
				remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
				
			} else 			
			if (WidgetState == tWidgetState.WS_NOTRUNNING)
            {
				Title = "*** Player is not running ***";
			
				remoteView.setOnClickPendingIntent(R.id.widget_button1, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_DISCONNECT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button5, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_POWERUP, mAppWidgetId));
				remoteView.setImageViewResource(R.id.widget_button1, R.drawable.music_disconnect);
				remoteView.setImageViewResource(R.id.widget_button5, R.drawable.music_powerup);
				remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
			} else 			
			if (WidgetState == tWidgetState.WS_STOPPED)
            {
				Title = "*** Stopped ***";
			
				remoteView.setOnClickPendingIntent(R.id.widget_button1, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_DISCONNECT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button2, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_PREV, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button3, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_PLAY, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button4, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_NEXT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button5, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_POWERDOWN, mAppWidgetId));
				remoteView.setImageViewResource(R.id.widget_button1, R.drawable.music_disconnect);
				remoteView.setImageViewResource(R.id.widget_button2, R.drawable.music_prev);
				remoteView.setImageViewResource(R.id.widget_button3, R.drawable.music_play);
				remoteView.setImageViewResource(R.id.widget_button4, R.drawable.music_next);
				remoteView.setImageViewResource(R.id.widget_button5, R.drawable.music_powerdown);
				remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button2, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button3, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button4, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
			}else 
			if ((WidgetState==tWidgetState.WS_ENABLING_BT) || (WidgetState==tWidgetState.WS_ENABLING_WIFI))
            {
				// While WiFi or Bluetooth is being enabled, the title is left as set elsewhere,
				// e.g. "Enabling WiFi..." or "Connecting to access point...".
				remoteView.setOnClickPendingIntent(R.id.widget_button1, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_DISCONNECT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button5, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_LIST, mAppWidgetId));
				remoteView.setImageViewResource(R.id.widget_button1, R.drawable.music_disconnect);
				remoteView.setImageViewResource(R.id.widget_button5, R.drawable.music_list);
				remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
				remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
				
			}else 
			{
				// Playing and paused share one layout and differ only in button 3 and the title.
				// Any state code not matched above also lands here.
				remoteView.setOnClickPendingIntent(R.id.widget_button1, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_DISCONNECT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button2, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_PREV, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button4, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_NEXT, mAppWidgetId));
				remoteView.setOnClickPendingIntent(R.id.widget_button5, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_STOP, mAppWidgetId));
				remoteView.setImageViewResource(R.id.widget_button1, R.drawable.music_disconnect);
				remoteView.setImageViewResource(R.id.widget_button2, R.drawable.music_prev);
				remoteView.setImageViewResource(R.id.widget_button4, R.drawable.music_next);
				remoteView.setImageViewResource(R.id.widget_button5, R.drawable.music_stop);
				remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button2, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button3, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button4, View.VISIBLE);
				remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
				
				// Playing shows the scrolled track text. Any other state reaching this branch
				// shows as paused.
				if (WidgetState == tWidgetState.WS_PLAYING)
                {
					Title = WinampTitle;
					remoteView.setOnClickPendingIntent(R.id.widget_button3, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_PAUSE, mAppWidgetId));
					remoteView.setImageViewResource(R.id.widget_button3, R.drawable.music_pause);
				}else // if paused 
                {
					Title = "*** Paused ***";
					remoteView.setOnClickPendingIntent(R.id.widget_button3, MusicWidget.makeControlPendingIntent(getApplicationContext(), CMD_PLAY, mAppWidgetId));
					remoteView.setImageViewResource(R.id.widget_button3, R.drawable.music_play);
				}
			}
			
			// Place title
			if (command.contains("GW_"))
			{
				// Commands that go to the server show "Please wait..." until a later render. List,
				// connect and disconnect show the state title at once.
				if ((!command.equals(CMD_LIST)) && (!command.equals(CMD_DISCONNECT)) && (!command.equals(CMD_CONNECT)))
				{
					remoteView.setTextViewText(R.id.widget_textview, "Please wait...");
				}
				else remoteView.setTextViewText(R.id.widget_textview, Title);
			} else remoteView.setTextViewText(R.id.widget_textview, Title);

			// Open profile selection windows
			if (command.equals(CMD_LIST))
			{
				// Opens profile selection for this widget, passing the current profile id. The
				// new-task flag is required to start an activity from a service.
				final Intent i = new Intent(getApplicationContext(), com.galbevex.gremotepro.ProfilesForm.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("GRemoteProSelectWidgetComp", "Yes");
				i.putExtra("GRemoteProSelectWidgetProfileId", getProfileId());
				i.putExtra("GRemoteProWidgetId", mAppWidgetId);
				startActivity(i);
			}
			// Push update back to view
			appWidgetManager.updateAppWidget(mAppWidgetId, remoteView);
			// Reached on every non-null intent, after the widget has been redrawn.
			super.onStart(intent, startId);
		}
	}
	
	/**
	 * Sends a player command as a five-byte frame whose last byte is the command code. A command
	 * with no entry in the table, such as GW_LIST, sends code 0.
	 */
	void SendCommandToServer(String cmd)
	{
		if (comm!=null)
		{
			// Bytes 1 to 3 are fixed. Only byte 4 changes between commands.
			byte[] frame = new byte[5];
			frame[0] = MainWindow.FType.MouseDown;
			frame[1] = 0x4b;
			frame[2] = 0x00;
			frame[3] = 0x00;
			if (cmd.equals(CMD_CONNECT)) frame[4] = 0x01;
			if (cmd.equals(CMD_DISCONNECT)) frame[4] = 0x02;
			if (cmd.equals(CMD_PLAY)) frame[4] = 0x03;
			if (cmd.equals(CMD_PAUSE)) frame[4] = 0x04;
			if (cmd.equals(CMD_POWERUP)) frame[4] = 0x05;
			if (cmd.equals(CMD_POWERDOWN)) frame[4] = 0x06;
			if (cmd.equals(CMD_NEXT)) frame[4] = 0x07;
			if (cmd.equals(CMD_PREV)) frame[4] = 0x08;
			if (cmd.equals(CMD_STOP)) frame[4] = 0x09;
			// Each command goes out twice with the same body, first led by MouseDown, then by MouseUp. The
			// call-state handler repeats this pair, so its play (0x03) and pause (0x04) codes must
			// stay in step with this table.
			comm.Send(frame, 5);
			
			// The same buffer is reused: only the leading type byte changes for the second send.
			frame[0] = MainWindow.FType.MouseUp;
			comm.Send(frame, 5);
			
		}
	}
	
	/**
	 * Sends the version frame, PVersion plus four version bytes, using five of the six buffer
	 * bytes. Logged is set here, the only place in this class that changes it.
	 */
	void SendVersionToServer()
	{
       	byte[] wbuff = new byte[6];
	
       	Logged = true;
       	
    	wbuff[0] = MainWindow.FType.PVersion;
       	wbuff[1] = MainWindow.FVersion.Major;
       	wbuff[2] = MainWindow.FVersion.Minor;
       	wbuff[3] = MainWindow.FVersion.Subver;
       	wbuff[4] = MainWindow.FVersion.Build;
    	comm.Send(wbuff, 5);
	}

	/**
	 * Reads the widget's chosen profile id, with -1 when none has been stored.
	 */
	private int getProfileId()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getInt("WidgetProfileId", -1);
	}
	
	/**
	 * Resolves the chosen profile into Name, Address and Password, sets WidgetState and starts or
	 * defers the channel. Returns false with a toast when no profile matches.
	 */
	boolean ConnectGComm()
	{
		TimeOutCounter = 0;

		ProfileProvider db = new ProfileProvider(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ManageWiFiPower = prefs.getBoolean("bkWiFiPwrManWidget", true);
		debug("ManageWiFiPower:" + ManageWiFiPower);
				
		// This is the same preference that getProfileId reads.
		int DefaultId = prefs.getInt("WidgetProfileId", -1);
		if (DefaultId==-1) { 
			Toast.makeText(this, "No profiles selected", Toast.LENGTH_SHORT).show(); 
			
			return false;
		}
		
		Name = "";		
		db.open();
		Cursor c = db.getProfiles();
		// Columns are read by position: 0 id, 1 name, 2 address, 3 password. When several rows
		// share the id, the last one wins.
		if (c.moveToFirst())
		{
			do {
				if (c.getInt(0)==DefaultId)
				{
					Name = c.getString(1);
					Address = c.getString(2);
					Password = c.getString(3);
				}
			} while (c.moveToNext());
		}
		// The count is read before close and used only to tell "none defined" from "none
		// selected".
		boolean anyProfile = c.getCount() > 0;
		c.close();
		db.close();
		
		// WiFi power management only for automatic or local network addresses
		if ((Address.equalsIgnoreCase("auto"))==false)
			if ((Address.startsWith("192.")==false) && (Address.startsWith("172.")==false) && (Address.startsWith("10.")==false)) 
				ManageWiFiPower = false;
		
		// An empty Name means no row matched. Address and Password may still hold values from an
		// earlier connect, but they are not used.
		if (Name.length()==0) 
			if (anyProfile)
			{
				Toast.makeText(this, "No profiles selected", Toast.LENGTH_SHORT).show();
				
				return false;
			} else
			{
				Toast.makeText(this, "No profiles defined!", Toast.LENGTH_SHORT).show();
				return false;
			}
		
		// create new channels
		WidgetState = tWidgetState.WS_CONNECTING;
		// The channel is created in every successful path but not started until WiFi is ready.
		comm = new GComm(Address, Name, OnGCommReceive);
		
		if (ManageWiFiPower)
		{
			
			// Only a fully disabled radio is switched on. Any other state, including one that is
			// still enabling, starts the channel right away.
			if (mWm.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
			{
				disableWiFiOnExit = true; // disable on exit
				WidgetState = tWidgetState.WS_ENABLING_WIFI;
				// Ten ticks below zero give WiFi time to come up. onStart checks for an access
				// point on each negative tick.
				TimeOutCounter = -10; // wait for 10 seconds
				Title = "Enabling WiFi...";
				mWm.setWifiEnabled(true); // enable Wi-Fi
			} else
			{
				disableWiFiOnExit = false;
				comm.start(); // wifi already powered
				
			}

		} else comm.start(); // wifi power management not enabled
		

		
		return true;		
	}

	/**
	 * Sends Logout, stops the channel and restores WiFi if this service turned it on. The state
	 * becomes disconnected even when no channel existed.
	 */
	void DisconnectGComm()
	{
		
		if (comm!=null)
		{
			WinampRollPos = 0;
			WinampAddTime = false;
			WinampTrack = "";
			debug("Stopping server...");
			byte wbuff[] = new byte[5];
			// The one-byte Logout goes out before the channel is stopped and comm is cleared,
			// because nothing can be sent afterwards.
			wbuff[0] = MainWindow.FType.Logout;
			comm.Send(wbuff, 1);
			
			
			comm.StopServer();

			comm.interrupt(); // wakes it, so that it ends now
			
			if (ManageWiFiPower) if (disableWiFiOnExit==true) mWm.setWifiEnabled(false);
			
			comm = null;
		
		}
		WidgetState = tWidgetState.WS_DISCONNECTED;
	}
	
	/**
	 * Handles one server packet on the handler thread. Any packet resets the timeout, and AuthReq
	 * and AuthAck get replies sent at once.
	 */
	public void DataReceived(DatagramPacket p) {
		
	 	byte[] buff = p.getData();
	 	byte[] btmp;
		int len = p.getLength();
		TimeOutCounter = 0;
		if (len < 1) return;
		// Any packet, including an EchoAck, resets the timeout before being filtered.
		if (buff[0]== MainWindow.FType.EchoAck) return;
		// Packets that arrive after disconnecting are ignored, so they cannot revive a state or
		// send on a null comm.
		if (WidgetState == tWidgetState.WS_DISCONNECTED) return;
		
		debug(String.format("DataReceived: %d, len: %d", buff[0], len));
		
	 	switch ( buff[0])
	 	{
	 		
	 		// A successful login sends the version first and then a request for the player's list.
	 		case MainWindow.FType.AuthAck: // send version and request play list
	 			SendVersionToServer();
	 			debug("ExListReq");
	 			byte[] wbuff = new byte[2];
	 			
	 			wbuff[0] = MainWindow.FType.ExListReq; // request play list
	 			wbuff[1] = MainWindow.tExListType.ExListTypeWinamp;
	 			comm.Send(wbuff, 2);

	 			break;
	 		
	 			
	 		// Bytes after the type byte are UTF-8 title text. Its wording sets the state, and
	 		// "Stopped" is checked first, so a title containing it reads as stopped.
	 		case MainWindow.FType.ExListTitle: // winamp title
	 			try {
					WinampTrack = new String(buff, 1, len-1, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					WinampTrack="";
				}
				
				if (WinampTrack.contains("Stopped"))
	            {
					WidgetState = tWidgetState.WS_STOPPED;
					WinampAddTime = false;
				} else
				if (WinampTrack.contains("Paused"))
	            {
					WidgetState = tWidgetState.WS_PAUSED;
					WinampAddTime = false;
				} else
				if (WinampTrack.contains("is not running."))
				{
					WidgetState =  tWidgetState.WS_NOTRUNNING;
					WinampAddTime = false;
				} else 	
				{
					debug("WinampTitle: "+WinampTrack);
					WidgetState = tWidgetState.WS_PLAYING;
					WinampAddTime = true;
				}

				WinampRollPos = 0;
	 			break;
	 			
	 		case MainWindow.FType.ExListEntryPos: // times
	 			// Needs four bytes after the type byte. Example: bytes 0x2C 0x01 give 0x012C = 300
	 			// seconds, shown as 5:00.
	 			if (len < 5) break;
	 			// little-endian 16-bit values
	 			WinampTrackPos = (buff[1]& 0xff) | ((buff[2]& 0xff)<<8);
	 			WinampTrackLen =(buff[3]& 0xff) | ((buff[4]& 0xff)<<8);
	 			break;
	 			
	 		// Wrong password: the next tick goes past the timeout and disconnects (see onStart).
	 		case MainWindow.FType.AuthRej: // password error
	 			Toast.makeText(this, "Wrong password!", Toast.LENGTH_SHORT).show();
	 			TimeOutCounter = MainWindow.FConst.TCPIP_TIMEOUT; // disconnect after receive     			
	 			break;
	 			
	 		case MainWindow.FType.ServerShutdown: // disconnection msg
	 			Toast.makeText(this, "Server in going to shutdown...", Toast.LENGTH_SHORT).show();
	 			TimeOutCounter = MainWindow.FConst.TCPIP_TIMEOUT; // disconnect after receive
	 			break;
	 			
	 		case MainWindow.FType.DemoFrame: // demo version warning 
	 			Toast.makeText(this, "Demo version. Disconnected.", Toast.LENGTH_SHORT).show();
	 			TimeOutCounter = MainWindow.FConst.TCPIP_TIMEOUT; // disconnect after receive
	 			break;	 			
	 			
	 		// Password request 
	 		case MainWindow.FType.AuthReq: 
    			// Only a 33-byte request is answered. The reply is AuthRes plus the 32-byte hash, 33
    			// bytes of the 50-byte buffer.
    			if (len!=33) break;
    			
	 			// The 32 bytes of GenerateHashedPass are copied after AuthRes, so btmp must hold
	 			// at least 32 bytes.
	 			wbuff = new byte[50];
	 			wbuff[0] = MainWindow.FType.AuthRes;
	 			
    			btmp = comm.GenerateHashedPass(buff, Password);
    			
    			int i;
    			for (i=0;i<32;i++) wbuff[i+1]=btmp[i];
    			comm.Send(wbuff, 33);
				break;
	 	}
	}	
	
	
	/**
	 * Registers for call-state changes. Each change re-reads the state from the TelephonyManager
	 * instead of using the callback's argument.
	 */
	void InitCallEventListener()
	{
		telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		phoneListener = new PhoneStateListener() {
		        public void onCallStateChanged(int state, String incomingNumber) {
		        	PausePlayerDuringCall(telMgr);
		        }
		};  
		    
		telMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
	}
	
/**
 * Pauses the player when a call rings and resumes it when the phone is idle again.
 */
public void PausePlayerDuringCall(TelephonyManager telMgr)
{	
	// get call status
	int callState = telMgr.getCallState();
	// Pauses on ringing only while playing, and resumes on idle only if that pause set
	// needResumePlaying. Off-hook changes nothing, so the flag survives an answered call until it
	// ends.
	switch(callState) {
	case TelephonyManager.CALL_STATE_IDLE: // resume playing paused by a call
		
		if ((WidgetState==tWidgetState.WS_PAUSED) && (comm!=null))
			if (needResumePlaying == true)
			{
				Log.d("GRemote", "Phone state idle - resume playing");
				
				// play command
				byte[] wbuff = new byte[5];
				wbuff[0] = MainWindow.FType.MouseDown;
				wbuff[1] = 0x4b;
				wbuff[2] = 0x00;
				wbuff[3] = 0x00;
				wbuff[4] = 0x03;
				comm.Send(wbuff, 5);
				
				wbuff[0] = MainWindow.FType.MouseUp;
				comm.Send(wbuff, 5);
				
				
				needResumePlaying = false;
				
			}
		// Once the call is over a later call starts afresh, whatever the user did meanwhile.
		needResumePlaying = false;
		break;
	case TelephonyManager.CALL_STATE_OFFHOOK:
		break;
	// Sends the pause command (code 0x04) as the usual MouseDown/MouseUp pair.
	case TelephonyManager.CALL_STATE_RINGING: // pause playing
		
		if ((WidgetState==tWidgetState.WS_PLAYING) && (comm!=null))
		{
			Log.d("GRemote", "Phone state ringing - Pause player");
	    
			byte[] wbuff = new byte[5];
			wbuff[0] = MainWindow.FType.MouseDown;
			wbuff[1] = 0x4b;
			wbuff[2] = 0x00;
			wbuff[3] = 0x00;
			wbuff[4] = 0x04;
			comm.Send(wbuff, 5);
			
			wbuff[0] = MainWindow.FType.MouseUp;
			comm.Send(wbuff, 5);
		
			needResumePlaying = true;
		}


		break;
	default:
		break;
	}
	
}

}
