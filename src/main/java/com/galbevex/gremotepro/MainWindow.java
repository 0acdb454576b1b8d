/*
 * Runs one remote-control session with a PC server: each panel shows a drawable as its background,
 * and a same-index mask bitmap turns every touch into a colour code that is sent as a frame
 * through GComm. GComm and the one-second TimerTask post Messages to OnGCommReceive, which runs on
 * the UI thread and hands received datagrams to DataReceived; that method dispatches on the first
 * byte to handle login, panel switching, touchpad and scroll regions, accelerometer modes and the
 * Winamp/explorer list. The timer pings the server and counts ticks without any reply in
 * TimeOutCounter, which DataReceived resets; the count drives a warning toast and then ExitError.
 * Lifecycle methods pause the link, manage keyguard, wake lock, sensors and radios through
 * RadioManager. onStop logs out and, unless the session was ended on purpose, posts a notification
 * whose intent relaunches the activity with the same extras, as the call listener also does once a
 * call ends.
 */
package com.galbevex.gremotepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainWindow extends ListActivity {
	/**
	 * Same id is used by ShowNotification to post and by HideNotification to cancel, so both act
	 * on one notification entry.
	 */
	private static final int NOTIFY_GREMOTE_ID = 14654;
	/**
	 * Replaced by a fresh instance on every onResume, wired to radioHandler; the instance built in
	 * onCreate has no handler.
	 */
	RadioManager radioManager;
	GComm comm;
	String Address;                                                       //!< Host IP, netbios host name
	String Password;                                                      //!< Password for Autorize request
	long ProfileId;
	String ServerName;                                                    //!< Server name
	/**
	 * Index shared by AppletsIds, MaskIds and imgb, kept below ActivePanelMax; it is also written
	 * into key and mouse frames so the server knows which panel sent them.
	 */
	private int ActivePanel;                                              //!< Current panel
	/**
	 * Only indexes 0 to 9 are decoded in onCreate; touch coordinates divided by PanelDiv are
	 * looked up in the active mask to get a colour code.
	 */
	private Bitmap[] imgb = new Bitmap[20];                               //!< Aplets mask from resources
	private int[] AppletsIds = new int[20];                               //!< Applets table -> real aplets
	private int[] MaskIds = new int[20];                                  //!< Applets table -> mask's
	/**
	 * Set to 10 in onCreate, the number of panels filled in AppletsIds, MaskIds and imgb.
	 */
	int ActivePanelMax;                                                   //!< Max number of avaibale aplets
	/**
	 * Becomes true on AuthAck; decides whether BACK cancels the session, whether list requests are
	 * sent, and which timeout text is shown.
	 */
	boolean Logged = false;                                               //!< GREmote Logged Indicator
	ProgressDialog pd = null;
	int lastX;
	int lastY;
	/**
	 * Screen pixels per mask pixel: a touch at x=300 reads mask column 150.
	 */
	int PanelDiv = 2;                                                     //!< Aplets devider
	LinearLayout bg;
	SensorManager sm = null;
	/**
	 * Makes the next accelerometer reading go out as a GMouseBase frame instead of a move frame.
	 */
	boolean SendGMouseBase = false;
	boolean GMouseEnabled = false;
	boolean GRaceEnabled = false;
	/**
	 * Layout type, panel, red, green, blue; ACTION_UP only changes byte 0, so the release repeats
	 * the colour of the press.
	 */
	byte[] MouseDownFrame = new byte[6];
	/**
	 * Last key frame sent (type, key, 0, alt, shift, panel); onKeyEvent compares against it to
	 * drop repeats.
	 */
	byte[] KeyDownFrame = new byte[7];
	/**
	 * Bytes 0 to 3 hold panel, red, green, blue of the touchpad region as sent by the server in a
	 * TouchPadEn frame.
	 */
	byte[] TouchPadEnFrame = new byte[6];
	/**
	 * Same layout as TouchPadEnFrame, describing the scroll region from a ScrollEn frame.
	 */
	byte[] ScrollEnFrame = new byte[6];
	/**
	 * Stack of previous panels for SwitchToPrevApplet; BackPanelsCount is the number of valid
	 * entries, at most 10.
	 */
	private int BackPanelsCount = 0;
	private int[] BackPanels = new int[10];
	/** Used to temporarily disable the keyguard. */
	KeyguardManager mKeyguardManager = null;
	KeyguardManager.KeyguardLock mKeyguardLock = null;
	/**
	 * Timer ticks since the last received datagram; onResume sets it to -8 when it turns a radio
	 * on, giving eight more ticks before the warning.
	 */
	int TimeOutCounter;
	/**
	 * Wall-clock second of the last handled tick, so at most one tick's work runs per second.
	 */
	private long last_timer_sec = 0L;
	/** Timer used for permamently check connection state */
	Timer TimeoutTimer = new Timer("GRemote-TimeoutTimer");
	/**
	 * Set in onStop; afterwards OnGCommReceive ignores messages and onResume finishes at once.
	 */
	boolean isStopped = false;
	boolean disableWiFiOnExit = false;
	boolean disableBtOnExit = false;
	public long SelectedPos = -1;
	/**
	 * Event time of the last ACTION_UP on the list title; a second release within 500 ms counts as
	 * a double click.
	 */
	long ExListTitleClickTime = 0L;
	/**
	 * Held only between onResume and onPause, and only when ScreenBacklight is ON.
	 */
	PowerManager.WakeLock wl = null;
	ScreenBacklightConfig ScreenBacklight = ScreenBacklightConfig.SYSTEM;


	/**
	 * Message codes for OnGCommReceive plus timer thresholds counted in ticks.
	 */
	public class FConst
	{
		public static final byte MSG_SEARCH_RES = 0x70;
		public static final byte MSG_SEARCH_FINISHED = 0x71;
		public static final byte MSG_SEARCHING_FAILED = 0x73;
		public static final byte MSG_DOWNLOAD_RES = 0x72;
		public static final byte MSG_GCOMM = 0x69;
		public static final byte MSG_GCOMM_FAILED = 0x74;
		public static final byte MSG_SOCKET_ERROR = 0x75;
		public static final byte MSG_SOCKET_REFUSED = 0x77;
		public static final byte MSG_SOCKET_HOST_ERROR = 0x78;
		public static final byte MSG_SOCKET_NO_NETWORK = 0x79;
		public static final byte MSG_CONN_WARN = 0x67;
		public static final byte MSG_CONN_TIMEOUT = 0x68;
		public static final byte MSG_SEARCH_CANCELED = 0x76;
		public static final byte MSG_WINAMP_SCROLL_TITLE = 0x7A;

		public static final byte MSG_BT_OK = 0x10;
		public static final byte MSG_BT_WAITING = 0x11;
		public static final byte MSG_BT_TIMEOUT = 0x12;
		public static final byte GCOMM_HEADER1 = 0x66;
		public static final byte GCOMM_HEADER2 = 0x55;

		public static final int BT_ENABLING = 0x90;
		public static final int BT_CHECKING_PAIRED_DEVICES = 0x91;
		public static final int BT_NO_PAIRED_DEVICES = 0x92;
		public static final int BT_ENABLING_FAILED = 0x93;
		public static final int BT_DISABLING = 0x94;
		public static final int BT_SEARCH_DONE = 0x95;
		public static final int BT_CHECKING_DEVICE = 0x96;
		public static final int WIFI_CONN_TIMEOUT = 0x28;
		/**
		 * TimeOutCounter reaching 6 shows the warning toast; reaching 10 ends the session.
		 */
		public static final int TCPIP_WARNING = 0x06;
		public static final int TCPIP_TIMEOUT = 0x0A;
	};

	/** List of FRAME TYPES */
	public class FType {
		/**
		 * Byte 0 of every frame sent or received; DataReceived switches on the received value.
		 */
		public static final byte Exit2Welcome = 0x1D;
		public static final byte KeyUp = 0x0b;
		public static final byte KeyPress = 0x0c;
		public static final byte DemoFrame = 0x24;
		public static final byte ServerShutdown = 0x25;
		public static final byte KeyDown = 0x0a;
		public static final byte ScrollWheel = 0x07;
		public static final byte MouseDown = 0x02;
		public static final byte MouseUp = 0x03;
		public static final byte MouseMove = 0x04;
		public static final byte ExListTitle  = 0x64;
		public static final byte ExListEntryPos  = 0x65;
		public static final byte ExListBegin  = 0x66;
		public static final byte ExListEntry  = 0x67;
		public static final byte ExListEnd  = 0x69;
		public static final byte ExListReq  = 0x6A;
		public static final byte ExListSelected  = 0x6B;
		public static final byte ExListSelectedonPDA  = 0x6C;
		public static final byte ExListNextPage  = 0x6D;
		public static final byte ExListPrevPage  = 0x6E;
		public static final byte ExListAck  = 0x68;
		public static final byte ExListExplorerNoFavs = 0x71;
		public static final byte ExListExplorerTitle = 0x72;
		public static final byte ExListTitleClick = 0x6F;
		public static final byte ExListTitleDoubleClick = 0x70;
		public static final byte IbmTP = 0x1C;
		public static final byte TouchPadDown = 0x0F;
		public static final byte TouchPadEn = 0x20;
		public static final byte TouchPadUp = 0x0E;
		public static final byte TouchPadMove = 0x0D;
		public static final byte TouchpadDiff = 0x10;
		public static final byte PinchToZoom = 0x29;
		public static final byte GMouseEn = 0x22;
		public static final byte GRaceEn = 0x23;
		public static final byte GMouseBase = 0x01;
		public static final byte EchoPing  = 0x05;
		public static final byte EchoAck  = 0x06;
		public static final byte GRaceXYZ = 0x13;
		public static final byte ConfigFrame = 0x12;
		public static final byte Logout = 0x11;
		public static final byte AuthReq = 0x15;
		public static final byte AuthRes = 0x16;
		public static final byte AuthRej = 0x17;
		public static final byte AuthAck = 0x18;
		public static final byte ConnectionEstablished = 0x19;
		public static final byte KeyboardMode = 0x1A;
		public static final byte KeyboardAuto = 0x1B;
		public static final byte PVersion = 0x14;
		public static final byte EchoSearchQuery = 0x08;
		public static final byte EchoSearchRes = 0x09;
		public static final byte EchoSearchResAuto = 0x27;
		public static final byte ConnectReq = 0x26;
		public static final byte SwitchToPanel = 0x1E;
		public static final byte OpenSipKeyboard = 0x1F;
		public static final byte ScrollEn = 0x21;
		public static final byte SwitchToPrevApplet = 0x28;


	};

	byte LastPinchLen;
	int FingerOneX;
	int FingerOneY;
	int FingerTwoX;
	int FingerTwoY;

	/**
	 * Sent in the PVersion frame right after AuthAck.
	 */
	public class FVersion {
		public static final byte Major = 0x01;
		public static final byte Minor = 0x05;
		public static final byte Subver = 0x00;
		public static final byte Build = 0x19;
	};

	
	/**
	 * True while a finger that started in the scroll region is down; reset on ACTION_UP.
	 */
	boolean TPCanScroll;
	/**
	 * True while a finger that started in the touchpad region is down; reset on ACTION_UP.
	 */
	boolean TPCanMove;
	/**
	 * Last touch position already reported for touchpad movement or scrolling.
	 */
	int TPMoveXPos;
	int TPMoveYPos;
	/**
	 * Counts ticks while paused; at 120 the timer turns WiFi off.
	 */
	int WiFiRadioTimer = 0;
	/**
	 * Title text from the server, shown as a rolling marquee by WinampScrollTitle.
	 */
	String WinampTrack;
	/**
	 * Offset into the full title where the visible text starts.
	 */
	int WinampRollPos;
	/**
	 * When true the marquee appends "position/length" and advances the position each tick.
	 */
	boolean WinampAddTime = false;
	/**
	 * Track length in seconds, from an ExListEntryPos frame.
	 */
	int WinampTrackLen;
	/**
	 * Track position in seconds; set by ExListEntryPos and counted up locally by the marquee.
	 */
	int WinampTrackPos;
	/**
	 * Divisor for touchpad deltas, density times 0.7, so movement sent is close to physical
	 * distance.
	 */
	private float touchScale;
	/**
	 * Multiplies raw touch coordinates before mask lookup; 1 until onCreate reads the display
	 * metrics.
	 */
	double scaledDensity = 1;

    /**
     * Which list was last requested; decides the marquee and the tip text.
     */
    int ExListType;
    /**
     * Running number for list entries; starts from ExListBegin and grows with each ExListEntry.
     */
    int ExListPos;    
    /**
     * Ticks left before an explorer title set by the server reverts to "Explorer".
     */
    int ExListExplorerCount;
    /**
     * Last row tapped; a second tap on the same row confirms it; -1 after each new list.
     */
    int ExListSelected;
    /**
     * Values sent in byte 1 of an ExListReq frame.
     */
    public class tExListType
    {
    	public static final byte ExListTypeWinamp = 0;
    	public static final byte ExListTypeExplorer = 1;
    	public static final byte ExListTypeWMP = 2;
    	public static final byte ExListTypeHidden = 3;
    	
    };
    ListView ExList;
    TextView ExListTitle;
    ArrayList<ExlistElementInfo> ExListArray;
    /**
     * ON makes onResume hold a dim wake lock so the screen stays lit.
     */
    public enum ScreenBacklightConfig
    {
    	SYSTEM,
    	ON
    };
    /**
     * Windows virtual-key codes sent in key frames; codes above 0x7F are cast to byte and go out
     * as single unsigned bytes.
     */
    public class WinKey
	{
    	public static final byte VK_LBUTTON = 0x01;
    	public static final byte VK_RBUTTON = 0x02;
    	public static final byte VK_CANCEL = 0x03;
    	public static final byte VK_MBUTTON = 0x04;    /* NOT contiguous with L & RBUTTON */
    	public static final byte VK_BACK = 0x08;
    	public static final byte VK_TAB = 0x09;
    	public static final byte VK_CLEAR = 0x0C;
    	public static final byte VK_RETURN = 0x0D;
    	public static final byte VK_SHIFT = 0x10;
    	public static final byte VK_CONTROL = 0x11;
    	public static final byte VK_MENU = 0x12;
    	public static final byte VK_PAUSE = 0x13;
    	public static final byte VK_CAPITAL = 0x14;
    	public static final byte VK_ESCAPE = 0x1B;
    	public static final byte VK_SPACE = 0x20;
    	public static final byte VK_PRIOR = 0x21;
    	public static final byte VK_NEXT = 0x22;
    	public static final byte VK_END = 0x23;
    	public static final byte VK_HOME = 0x24;
    	public static final byte VK_LEFT = 0x25;
    	public static final byte VK_UP = 0x26;
    	public static final byte VK_RIGHT = 0x27;
    	public static final byte VK_DOWN = 0x28;
    	public static final byte VK_SELECT = 0x29;
    	public static final byte VK_PRINT = 0x2A;
    	public static final byte VK_EXECUTE = 0x2B;
    	public static final byte VK_SNAPSHOT = 0x2C;
    	public static final byte VK_INSERT = 0x2D;
    	public static final byte VK_DELETE = 0x2E;
    	public static final byte VK_HELP = 0x2F;
    	public static final byte VK_0 = 0x30;        
    	public static final byte VK_1 = 0x31;
    	public static final byte VK_2 = 0x32;
    	public static final byte VK_3 = 0x33;
    	public static final byte VK_4 = 0x34;
    	public static final byte VK_5 = 0x35;
    	public static final byte VK_6 = 0x36;
    	public static final byte VK_7 = 0x37;
    	public static final byte VK_8 = 0x38;
    	public static final byte VK_9 = 0x39;
    	public static final byte VK_A = 0x41;
    	public static final byte VK_B = 0x42;
    	public static final byte VK_C = 0x43;
    	public static final byte VK_D = 0x44;
    	public static final byte VK_E = 0x45;
    	public static final byte VK_F = 0x46;
    	public static final byte VK_G = 0x47;
    	public static final byte VK_H = 0x48;
    	public static final byte VK_I = 0x49;
    	public static final byte VK_J = 0x4a;
    	public static final byte VK_K = 0x4b;
    	public static final byte VK_L = 0x4c;
    	public static final byte VK_M = 0x4d;
    	public static final byte VK_N = 0x4e;
    	public static final byte VK_O = 0x4f;
    	public static final byte VK_P = 0x50;
    	public static final byte VK_Q = 0x51;
    	public static final byte VK_R = 0x52;
    	public static final byte VK_S = 0x53;
    	public static final byte VK_T = 0x54;
    	public static final byte VK_U = 0x55;
    	public static final byte VK_V = 0x56;
    	public static final byte VK_W = 0x57;
    	public static final byte VK_X = 0x58;
    	public static final byte VK_Y = 0x59;
    	public static final byte VK_Z = 0x5a;
    	public static final byte VK_NUMPAD0 = 0x60;
    	public static final byte VK_NUMPAD1 = 0x61;
    	public static final byte VK_NUMPAD2 = 0x62;
    	public static final byte VK_NUMPAD3 = 0x63;
    	public static final byte VK_NUMPAD4 = 0x64;
    	public static final byte VK_NUMPAD5 = 0x65;
    	public static final byte VK_NUMPAD6 = 0x66;
    	public static final byte VK_NUMPAD7 = 0x67;
    	public static final byte VK_NUMPAD8 = 0x68;
    	public static final byte VK_NUMPAD9 = 0x69;
    	public static final byte VK_DIVIDE = 0x6F;
    	public static final byte VK_SUBTRACT = 0x6D;
    	public static final byte VK_SEPARATOR = 0x6C;
    	public static final byte VK_DECIMAL = 0x6E;
    	public static final byte VK_F1 = 0x70;
    	public static final byte VK_F2 = 0x71;
    	public static final byte VK_F3 = 0x72;
    	public static final byte VK_F4 = 0x73;
    	public static final byte VK_F5 = 0x74;
    	public static final byte VK_F6 = 0x75;
    	public static final byte VK_F7 = 0x76;
    	public static final byte VK_F8 = 0x77;
    	public static final byte VK_F9 = 0x78;
    	public static final byte VK_F10 = 0x79;
    	public static final byte VK_F11 = 0x7A;
    	public static final byte VK_F12 = 0x7B;
    	public static final byte VK_F13 = 0x7C;
    	public static final byte VK_F14 = 0x7D;
    	public static final byte VK_F15 = 0x7E;
    	public static final byte VK_F16 = 0x7F;
    	public static final byte VK_VOLUP = (byte)0xae;
    	public static final byte VK_VOLDOWN = (byte)0xad;
    	public static final byte VK_COMMA = (byte)0xbc;
    	public static final byte VK_PERIOD = (byte)0xbe;
    	public static final byte VK_SEMICOLON = (byte)0xba;
    	public static final byte VK_PLUS = (byte)0xbb;
    	public static final byte VK_LEFT_BRACKET = (byte)0xdb;
    	public static final byte VK_RIGHT_BRACKET = (byte)0xdd;
    	public static final byte VK_GRAVE = (byte)0xc0;
    	public static final byte VK_MINUS = (byte)0xbd;
    	public static final byte VK_APOSTROPHE = (byte)0xde;
    	public static final byte VK_BACKSLASH = (byte)0xdc;
    	public static final byte VK_RSHIFT = (byte)0xa1;
    	public static final byte VK_LSHIFT = (byte)0xa0;
    	public static final byte VK_RALT = (byte)0xa5;
    	public static final byte VK_LALT = (byte)0xa4;
    	public static final byte VK_SLASH = (byte)0xbF;
	};
	boolean TurnOffLockScreen = false;
	boolean ManageWiFiPower = false;
	boolean isPaused = false;
	boolean waitingForConnection = false;
	/**
	 * -1 until Switch2Applet or onConfigurationChanged first sets it; a change in value triggers a
	 * panel switch.
	 */
	private int cfgOrientation = -1;
	KeyLogger kl;
	/** Maps an Android key code to a Windows virtual key code (0 when unmapped). */
	private byte Key2WinKey(int gcode){
		int o=0;
		switch (gcode)
		{
		// BACK is sent as page up.
		case KeyEvent.KEYCODE_BACK:
			o = WinKey.VK_PRIOR;
			break;
		case KeyEvent.KEYCODE_0:
			o =  WinKey.VK_0;
			break;
		case KeyEvent.KEYCODE_1:
			o = WinKey.VK_1;
			break;
		case KeyEvent.KEYCODE_2:
			o = WinKey.VK_2;
			break;
		case KeyEvent.KEYCODE_3:
			o = WinKey.VK_3;
			break;
		case KeyEvent.KEYCODE_4:
			o = WinKey.VK_4;
			break;
		case KeyEvent.KEYCODE_5:
			o = WinKey.VK_5;
			break;
		case KeyEvent.KEYCODE_6:
			o = WinKey.VK_6;
			break;
		case KeyEvent.KEYCODE_7:
			o = WinKey.VK_7;
			break;
		case KeyEvent.KEYCODE_8:
			o = WinKey.VK_8;
			break;
		case KeyEvent.KEYCODE_9:
			o = WinKey.VK_9;
			break;
		// STAR and POUND become 8 and 3; onKeyEvent adds a forced shift so the host receives
		// shift+8 and shift+3.
		case KeyEvent.KEYCODE_STAR:
			o = WinKey.VK_8;
			break;
		case KeyEvent.KEYCODE_POUND:
			o = WinKey.VK_3;
			break;
		case KeyEvent.KEYCODE_A:
			o = WinKey.VK_A;
			break;
		case KeyEvent.KEYCODE_B:
			o = WinKey.VK_B;
			break;
		case KeyEvent.KEYCODE_C:
			o = WinKey.VK_C;
			break;
		case KeyEvent.KEYCODE_D:
			o = WinKey.VK_D;
			break;
		case KeyEvent.KEYCODE_E:
			o = WinKey.VK_E;
			break;
		case KeyEvent.KEYCODE_F:
			o = WinKey.VK_F;
			break;
		case KeyEvent.KEYCODE_G:
			o = WinKey.VK_G;
			break;
		case KeyEvent.KEYCODE_H:
			o = WinKey.VK_H;
			break;
		case KeyEvent.KEYCODE_I:
			o = WinKey.VK_I;
			break;
		case KeyEvent.KEYCODE_J:
			o = WinKey.VK_J;
			break;
		case KeyEvent.KEYCODE_K:
			o = WinKey.VK_K;
			break;
		case KeyEvent.KEYCODE_L:
			o = WinKey.VK_L;
			break;
		case KeyEvent.KEYCODE_M:
			o = WinKey.VK_M;
			break;
		case KeyEvent.KEYCODE_N:
			o = WinKey.VK_N;
			break;
		case KeyEvent.KEYCODE_O:
			o = WinKey.VK_O;
			break;
		case KeyEvent.KEYCODE_P:
			o = WinKey.VK_P;
			break;
		case KeyEvent.KEYCODE_Q:
			o = WinKey.VK_Q;
			break;
		case KeyEvent.KEYCODE_R:
			o = WinKey.VK_R;
			break;
		case KeyEvent.KEYCODE_S:
			o = WinKey.VK_S;
			break;
		case KeyEvent.KEYCODE_T:
			o = WinKey.VK_T;
			break;
		case KeyEvent.KEYCODE_U:
			o = WinKey.VK_U;
			break;
		case KeyEvent.KEYCODE_V:
			o = WinKey.VK_V;
			break;
		case KeyEvent.KEYCODE_W:
			o = WinKey.VK_W;
			break;
		case KeyEvent.KEYCODE_X:
			o = WinKey.VK_X;
			break;
		case KeyEvent.KEYCODE_Y:
			o = WinKey.VK_Y;
			break;
		case KeyEvent.KEYCODE_Z:
			o = WinKey.VK_Z;
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			o=  WinKey.VK_RETURN;
			break;
		case KeyEvent.KEYCODE_ALT_LEFT: o = WinKey.VK_LALT;
		break;	
		case KeyEvent.KEYCODE_ALT_RIGHT: o = WinKey.VK_RALT;
		break;	
		case KeyEvent.KEYCODE_SHIFT_LEFT: o = WinKey.VK_LSHIFT;
		break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT: o = WinKey.VK_RSHIFT;
		break;
		case KeyEvent.KEYCODE_SPACE: o=WinKey.VK_SPACE;
		break;
		case KeyEvent.KEYCODE_GRAVE: o=WinKey.VK_GRAVE;
		break;
		case KeyEvent.KEYCODE_MINUS: o=WinKey.VK_MINUS;
		break;
		case KeyEvent.KEYCODE_APOSTROPHE: o=WinKey.VK_APOSTROPHE;
		break;
		case KeyEvent.KEYCODE_BACKSLASH: o=WinKey.VK_BACKSLASH;
		break;
		case KeyEvent.KEYCODE_SEMICOLON:
			o= WinKey.VK_SEMICOLON;
			break;
		case KeyEvent.KEYCODE_COMMA:
			o=WinKey.VK_COMMA;
			break;
		case KeyEvent.KEYCODE_PERIOD:
			o= WinKey.VK_PERIOD;
			break;
		case KeyEvent.KEYCODE_PLUS:
			o= WinKey.VK_PLUS;
			break;
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			o=WinKey.VK_LEFT_BRACKET;
			break;
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			o=WinKey.VK_RIGHT_BRACKET;
			break;
		case KeyEvent.KEYCODE_SLASH:
			o=WinKey.VK_SLASH;
			break;
		case KeyEvent.KEYCODE_DEL:
			o = WinKey.VK_BACK;
			break;
		// SEARCH is sent as the print-screen key.
		case KeyEvent.KEYCODE_SEARCH:
			o = WinKey.VK_SNAPSHOT;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			o = WinKey.VK_VOLUP;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			o=WinKey.VK_VOLDOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			o = WinKey.VK_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			o = WinKey.VK_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			o = WinKey.VK_RIGHT;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			o = WinKey.VK_UP;
			break;

		}

		// Unmapped codes give 0, which onKeyEvent treats as "send nothing".
		return (byte)o;
	}

	/**
	 * Receives RadioManager results: radio ready, timed out or cancelled.
	 */
	Handler radioHandler;
	PhoneStateListener phoneListener;
	/**
	 * Event codes placed in byte 4 of the frame built by SendCallEvent.
	 */
	public final static byte CE_RINGING  = 0x01;
	public final static byte CE_HANGUP  = 0x02;
	TelephonyManager telMgr = null;
	/**
	 * Set when the phone rings; the following idle state relaunches this activity.
	 */
	boolean needToResumeAfterCall = false;
	/**
	 * Set from the GRemoteProEndCall extra; after the next AuthAck a CE_HANGUP event is sent once.
	 */
	boolean SendEndCallEvent = false;

	/**
	 * Cached copy of the stored preference so the tip is checked at most once per instance after
	 * it has been shown.
	 */
	boolean ShowListTipAlreadyShown = false;

	/**
	 * Created as an activity field, so messages from the GComm thread and the timer thread are
	 * handled on the UI thread.
	 */
	Handler OnGCommReceive = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once onStop has run, queued timer and network messages are dropped instead of
			// touching a finishing activity.
			if (isStopped) return;
			if (msg.what == FConst.MSG_GCOMM)
			{
				DatagramPacket p = (DatagramPacket) msg.obj;
				DataReceived(p);
			}
			// Arrives once per timer tick; besides rolling the title it counts down how many ticks
			// a server-set explorer title stays before reverting.
			if (msg.what == FConst.MSG_WINAMP_SCROLL_TITLE)
			{

				WinampScrollTitle();
				if (ExListExplorerCount > 0) {
					ExListExplorerCount--;
					if (ExListExplorerCount == 0)
					{
						ExListTitle.setText("Explorer");
					}
				}
			}

			if (msg.what == FConst.MSG_CONN_WARN)
			{
				ShowTCPIPWarn();
			}
			// The text depends on whether authentication had already succeeded; Logged is cleared
			// so a later message reads as a connect failure.
			if (msg.what == FConst.MSG_CONN_TIMEOUT)
			{
				Log.d("GRemote","MSG_CONN_TIMEOUT");
				if (Logged) {
					ExitError("Server drops connection!", "Error");
				} else {
					ExitError("Can't connect to server!", "Error");
				}
				Logged = false;
			}
			if (msg.what == FConst.MSG_SOCKET_NO_NETWORK)
			{
				ExitError("Can't connect to server - Network is unreachable!", "Error");
			}
			if (msg.what == FConst.MSG_SOCKET_HOST_ERROR)
			{
				ExitError("Can't find host "+Address, "Error");
			}
			if (msg.what == FConst.MSG_GCOMM_FAILED)
			{
				ExitError("Can't initialize communication! (do you have any active network connection)", "Error");
			}
			if (msg.what == FConst.MSG_SOCKET_ERROR)
			{
				ExitError("Can't connect to server!", "Error");
			}
			if (msg.what == FConst.MSG_SOCKET_REFUSED)
			{
				ExitError("Can't connect to server - connection refused!", "Error");
			}
		}
	};

	
	
	/**
	 * First tap on a row sends ExListSelectedonPDA with the row index as one byte; tapping the
	 * same row again also sends ExListSelected, so a selection takes two taps.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		byte[] frame = new byte[5];
		if (position == -1) return;
		frame[0] = FType.ExListSelectedonPDA;
		frame[1] = (byte) position;
		comm.Send(frame,2);
		if (ExListSelected == position){
			frame[0] = FType.ExListSelected;
			frame[1] = (byte) position;
			comm.Send(frame,2);		
		}else{
			ExListSelected = position;
		}
		ExList.requestFocus();
	}
	/**
	 * Rotates the title left by WinampRollPos each tick: "ABCDE" at offset 2 shows "CDEAB"; at
	 * most 30 characters are displayed. With time on, length 245 and position 61 append "1:01/4:05
	 * *** ".
	 */
	private void WinampScrollTitle() {		
		if (ExListTitle.getVisibility() != View.VISIBLE) return;
		if (ExListType != tExListType.ExListTypeWinamp) return;
		if (WinampTrack ==  null ) return;
		if (WinampTrack.length() > 0) {
			String fullTitle;
			if (WinampAddTime) {
				int min = WinampTrackLen / 60;
				int sec = WinampTrackLen % 60;
				String Time = String.format("%d:%02d", min, sec);

				min = WinampTrackPos / 60;
				sec = WinampTrackPos % 60;
				String Pos = String.format("%d:%02d", min, sec);

				fullTitle = WinampTrack + " " + Pos + "/" + Time + " *** ";

				WinampTrackPos++;
			} else {
				fullTitle = WinampTrack;
			}
			// An offset equal to the length shows the whole title; past it the roll restarts at 1.
			if (WinampRollPos > fullTitle.length()) WinampRollPos = 1;
			String title =  fullTitle.substring(WinampRollPos, fullTitle.length());
			title += fullTitle.substring(0,WinampRollPos);
			if (title.length() > 30) {
				ExListTitle.setText(title.substring(0, 30));
			} else {
				ExListTitle.setText(title);
			}
			WinampRollPos++;
		}	
	}
	private void ExListTitleClick() {		
		byte[] frame = new byte[5];
		frame[0] = FType.ExListTitleClick;
		comm.Send(frame,1);	
	}
	/**
	 * Turns a release into a page request: the move must be mostly horizontal and at least 30 px.
	 * Pressing at x=200 and releasing at x=100 gives diffX=100 and a NextPage frame; a rightward
	 * swipe sends PrevPage.
	 */
	private void ExListOnMove(float x, float y, float oldX, float oldY)  {
		byte[] frame = new byte[5];		
		float diffX = oldX - x;
		float diffY = oldY - y;

		if (Math.abs(diffY) > Math.abs(diffX))
			return;

		if ( Math.abs(diffX) < 30 )
			return;

		if (diffX < 0) {
			frame[0] = FType.ExListPrevPage;
			comm.Send(frame,1);	
		} else {
			frame[0] = FType.ExListNextPage;
			comm.Send(frame,1);			
		}
	}

	private void ExListTitleDoubleClick() {		
		byte[] frame = new byte[5];				
		frame[0] = FType.ExListTitleDoubleClick;
		comm.Send(frame,1);	

	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Removes the notification left by a previous instance's onStop, since this instance now
		// runs the session.
		HideNotification();
		setContentView(R.layout.applets);
		// For density 1.5 this is 1.05, so a 21 px finger move becomes 20 units.
		touchScale = (float) (dm.density * 0.7);
		ExListArray = new ArrayList<ExlistElementInfo>();
		ExListArray.clear();
		setListAdapter(new ExListAdapter(this, ExListArray));
		// Extras come from the caller, from ShowNotification's intent or from the call listener's
		// relaunch intent.
		Bundle arg = getIntent().getExtras();
		Address = arg.getString("GRemoteProIP");
		Password = arg.getString("GRemoteProPassword");
		ServerName = arg.getString("GRemoteProName");
		ActivePanel = arg.getInt("GRemoteProPanel");
		ProfileId = arg.getLong("GRemoteProProfileId");
		// -1 and 0 are handled specially below; the relaunch intents built here pass 0 when the
		// radio should be turned off on exit and 1 otherwise.
		int RadioState = arg.getInt("GRemoteProRadioState");
		if (arg.getInt("GRemoteProEndCall") == 1){
			SendEndCallEvent = true;
		}
		ActivePanelMax = 10;
		// Mask sets are chosen by exact pixel size in either orientation. Any other size gets the
		// MAGIC set.
		int heightPixels = Math.round(dm.heightPixels*dm.scaledDensity);
		int widthPixels = Math.round(dm.widthPixels*dm.scaledDensity);
		scaledDensity = dm.scaledDensity;
		Log.d("GRemote","onCreate()");
		//  320x240, 240x320, 480x320, 320x480, 800x480, 480x800, 854x480, 480x854

		// DROID
		if ((heightPixels == 854 && widthPixels == 480)
				|| (heightPixels == 480 && widthPixels == 854)) {
			AppletsIds[0] = R.drawable.droid0;
			AppletsIds[1] = R.drawable.droid1;
			AppletsIds[2] = R.drawable.droid2;
			AppletsIds[3] = R.drawable.droid3;
			AppletsIds[4] = R.drawable.droid4;
			AppletsIds[5] = R.drawable.droid5;
			AppletsIds[6] = R.drawable.droid6;
			AppletsIds[7] = R.drawable.droid7;
			AppletsIds[8] = R.drawable.droid8;
			AppletsIds[9] = R.drawable.droid9;

			MaskIds[0] = R.drawable.droid0_mask;
			MaskIds[1] = R.drawable.droid1_mask;
			MaskIds[2] = R.drawable.droid2_mask;
			MaskIds[3] = R.drawable.droid3_mask;
			MaskIds[4] = R.drawable.droid4_mask;
			MaskIds[5] = R.drawable.droid5_mask;
			MaskIds[6] = R.drawable.droid6_mask;
			MaskIds[7] = R.drawable.droid7_mask;
			MaskIds[8] = R.drawable.droid8_mask;
			MaskIds[9] = R.drawable.droid9_mask;
		}

		// NEXUS
		if ((heightPixels == 800 && widthPixels == 480)
				|| (heightPixels == 480 && widthPixels == 800)) {
			AppletsIds[0] = R.drawable.nexus0;
			AppletsIds[1] = R.drawable.nexus1;
			AppletsIds[2] = R.drawable.nexus2;
			AppletsIds[3] = R.drawable.nexus3;
			AppletsIds[4] = R.drawable.nexus4;
			AppletsIds[5] = R.drawable.nexus5;
			AppletsIds[6] = R.drawable.nexus6;
			AppletsIds[7] = R.drawable.nexus7;
			AppletsIds[8] = R.drawable.nexus8;
			AppletsIds[9] = R.drawable.nexus9;

			MaskIds[0] = R.drawable.nexus0_mask;
			MaskIds[1] = R.drawable.nexus1_mask;
			MaskIds[2] = R.drawable.nexus2_mask;
			MaskIds[3] = R.drawable.nexus3_mask;
			MaskIds[4] = R.drawable.nexus4_mask;
			MaskIds[5] = R.drawable.nexus5_mask;
			MaskIds[6] = R.drawable.nexus6_mask;
			MaskIds[7] = R.drawable.nexus7_mask;
			MaskIds[8] = R.drawable.nexus8_mask;
			MaskIds[9] = R.drawable.nexus9_mask;
		}

		// MAGIC
		if ((heightPixels == 480 && widthPixels == 320)
				|| (heightPixels == 320 && widthPixels == 480)
				|| (MaskIds[0] == 0)) { // SMALL below takes its own sizes back
			AppletsIds[0] = R.drawable.magic0;
			AppletsIds[1] = R.drawable.magic1;
			AppletsIds[2] = R.drawable.magic2;
			AppletsIds[3] = R.drawable.magic3;
			AppletsIds[4] = R.drawable.magic4;
			AppletsIds[5] = R.drawable.magic5;
			AppletsIds[6] = R.drawable.magic6;
			AppletsIds[7] = R.drawable.magic7;
			AppletsIds[8] = R.drawable.magic8;
			AppletsIds[9] = R.drawable.magic9;

			MaskIds[0] = R.drawable.magic0_mask;
			MaskIds[1] = R.drawable.magic1_mask;
			MaskIds[2] = R.drawable.magic2_mask;
			MaskIds[3] = R.drawable.magic3_mask;
			MaskIds[4] = R.drawable.magic4_mask;
			MaskIds[5] = R.drawable.magic5_mask;
			MaskIds[6] = R.drawable.magic6_mask;
			MaskIds[7] = R.drawable.magic7_mask;
			MaskIds[8] = R.drawable.magic8_mask;
			MaskIds[9] = R.drawable.magic9_mask;
		}
		// SMALL
		if ((heightPixels == 320 && widthPixels == 240)
				|| (heightPixels == 240 && widthPixels == 320)) {
			AppletsIds[0] = R.drawable.small0;
			AppletsIds[1] = R.drawable.small1;
			AppletsIds[2] = R.drawable.small2;
			AppletsIds[3] = R.drawable.small3;
			AppletsIds[4] = R.drawable.small4;
			AppletsIds[5] = R.drawable.small5;
			AppletsIds[6] = R.drawable.small6;
			AppletsIds[7] = R.drawable.small7;
			AppletsIds[8] = R.drawable.small8;
			AppletsIds[9] = R.drawable.small9;

			MaskIds[0] = R.drawable.small0_mask;
			MaskIds[1] = R.drawable.small1_mask;
			MaskIds[2] = R.drawable.small2_mask;
			MaskIds[3] = R.drawable.small3_mask;
			MaskIds[4] = R.drawable.small4_mask;
			MaskIds[5] = R.drawable.small5_mask;
			MaskIds[6] = R.drawable.small6_mask;
			MaskIds[7] = R.drawable.small7_mask;
			MaskIds[8] = R.drawable.small8_mask;
			MaskIds[9] = R.drawable.small9_mask;
		}
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Touch handling compares exact mask pixel colours, so masks are decoded without
		// dithering.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = false;	
		int k;
		for( k=0; k<10; k++) {
			imgb[k] = BitmapFactory.decodeResource(this.getResources(), MaskIds[k],opt);
		}

		// Fills six bytes of each frame with the MouseDown value; TouchPadEnFrame and
		// ScrollEnFrame keep these until the server sends region data.
		for( k=0; k<6; k++)
		{
			MouseDownFrame[k] = FType.MouseDown ;
			TouchPadEnFrame[k] = FType.MouseDown;
			ScrollEnFrame[k] = FType.MouseDown;
		}
		bg = (LinearLayout) findViewById(R.id.AppletsLayout);

		ExListTitle  = (TextView) findViewById(R.id.ex_list_title);
		// Single taps on the title are forwarded as ExListTitleClick.
		ExListTitle.setOnClickListener(new OnClickListener() {
			public void onClick(View view) { ExListTitleClick(); }
		});	

		// Returns false on an ordinary release so the click listener still fires; a release within
		// 500 ms of the previous one is consumed as a double click instead.
		ExListTitle.setOnTouchListener(new OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					if (ExListTitleClickTime != 0) {
						if (e.getEventTime() - ExListTitleClickTime < 500) {
							ExListTitleDoubleClick();
							return true;
						}			
					}
					ExListTitleClickTime = e.getEventTime();
				}
				return false;
			}
		}); 

		ExList = (ListView) findViewById(android.R.id.list);
		// Returns false so the ListView still scrolls and reports item clicks; only the swipe
		// check is added.
		ExList.setOnTouchListener(new OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent e) {
				// Remember the press point, evaluate the swipe direction on release
				if (e.getAction() == MotionEvent.ACTION_DOWN)
				{
					ExListOldX = e.getX();
					ExListOldY = e.getY();
				}

				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					ExListOnMove(e.getX(), e.getY(),ExListOldX, ExListOldY);
				}
				return false;
			}
		});

		kl = (KeyLogger) findViewById(R.id.keyLogger);
		// Characters typed into the KeyLogger field are converted through the built-in key map
		// into key events and sent as KeyDown/KeyUp frames.
		kl.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Deletions and the clearing below report count 0 and send nothing.
				if (count < 1 ) return;
				KeyEvent[] ke;
				KeyCharacterMap km =
					KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
				ke= km.getEvents(s.subSequence(start, start+count).toString().toCharArray());	    	
				if (ke !=null && ke.length > 0){
					for (int k=0;k<ke.length;k++){
						if (ke[k].getAction() == KeyEvent.ACTION_DOWN)
							onKeyEvent(ke[k].getKeyCode(), ke[k],FType.KeyDown);
						if (ke[k].getAction() == KeyEvent.ACTION_UP)
							onKeyEvent(ke[k].getKeyCode(), ke[k],FType.KeyUp);
					}
				}
				// Text is cleared past 30 characters so the hidden field stays short; only newly
				// inserted characters are ever sent.
				if (kl.getText().length() > 30) kl.setText("");		       			
			}
		});

		// The KeyLogger also posts whole KeyEvents in msg.obj with what == 75; they take the same
		// path as hardware keys.
		kl.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 75) {
					KeyEvent key= (KeyEvent) msg.obj;
					if (key.getAction() == KeyEvent.ACTION_DOWN)
						onKeyEvent(key.getKeyCode(), key,FType.KeyDown);
					if (key.getAction() == KeyEvent.ACTION_UP)
						onKeyEvent(key.getKeyCode(), key,FType.KeyUp);
				}
			}
		});		

		radioHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
				// The radio is up: start or resume the link, reset the timeout count, show the
				// waiting dialog and ping at once.
				case RadioManager.FRadioState.RES_DONE:
					if (comm.mIsRunning == false) comm.start();
					comm.Paused(false);
					TimeOutCounter=0;
					ShowPd("Please wait...", "Waiting for connection...",true);
					waitingForConnection = true;
					comm.SendEchoPing();
					break;
				case RadioManager.FRadioState.RES_TIMEOUT:
					// arg1 == 1 selects the WiFi message; other values report Bluetooth.
					if (msg.arg1 == 1){
						ExitError("Can't connect to AP!", "Error");						
					}
					else{
						ExitError("Can't connect over Bluetooth!", "Error");						
					}
					break;
				// The user gave up waiting for the radio: end without a notification.
				case RadioManager.FRadioState.RES_CANCEL:
					showNotification = false;
					HideNotification();
					comm.StopServer();
					finish();
					break;
				}
			}
		};

		// GComm reports every datagram and socket error through OnGCommReceive.
		comm = new GComm(Address, ServerName, OnGCommReceive);
		radioManager = new RadioManager(this, null, 10);

		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		TurnOffLockScreen = prefs.getBoolean("bkDisLock", true);

		ManageWiFiPower = prefs.getBoolean("bkWiFiPwrMan", true);
		// WiFi power management stays on only for "auto" or addresses starting with 192., 172. or
		// 10.; any other address turns it off.
		if (!(Address.equalsIgnoreCase("auto")) && 
				!(Address.startsWith("192.")) &&
				!(Address.startsWith("172.")) &&
				!(Address.startsWith("10.")) ){
			ManageWiFiPower = false;
		}
		
		// If the radio is off and no state was passed (-1), the link is not started here; onResume
		// turns the radio on and RES_DONE starts it. Otherwise the link starts now, and RadioState
		// 0 marks the radio for shutdown on exit.
		if (comm.CommType == GComm.tGCommTransport.TCPIP )
		{		
			if (radioManager.isWifiEnabled()==false && RadioState == -1   && ManageWiFiPower){
				disableWiFiOnExit = true;
			}
			else {
				if (RadioState == 0 && ManageWiFiPower) disableWiFiOnExit = true;
				ShowPd("Please wait...", "Waiting for connection...",true);
				waitingForConnection = true;
				comm.start();
			}
		} 		
		else{
			if (radioManager.isBtEnabled()==false && RadioState == -1)
				disableBtOnExit = true;
			else {
				if (RadioState == 0)
					disableBtOnExit = true;

				ShowPd("Please wait...", "Waiting for connection...",true);
				waitingForConnection = true;
				comm.start();
			}
		}
		if (prefs.getBoolean("bkOn", false)){
			ScreenBacklight = ScreenBacklightConfig.ON;
		}
		else {
			ScreenBacklight = ScreenBacklightConfig.SYSTEM;
		}

		// Shows the starting panel; this also sends a KeyUp frame from the still-empty
		// KeyDownFrame.
		Switch2Applet();
		showNotification = true;

		InitCallEventListener();
		TimeOutCounter = 0;		

		// First tick after one second, then every second until cancelled.
		TimeoutTimer.scheduleAtFixedRate(doTimerTask, 1000, 1000);

	}	

	/**
	 * Runs on the Timer thread, so everything touching the UI is posted to OnGCommReceive rather
	 * than done here.
	 */
	private TimerTask doTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (isPaused == false ){
				long sec = System.currentTimeMillis() / 1000;

				if (last_timer_sec != sec) {
					last_timer_sec = sec;

					comm.SendEchoPing();

					Message msg = new Message();
					msg.what = FConst.MSG_WINAMP_SCROLL_TITLE;
					msg.obj = FConst.MSG_WINAMP_SCROLL_TITLE;
					OnGCommReceive.sendMessage(msg);

					// Counting starts only once GComm is running, so waiting for a radio does not
					// time out here.
					if (comm.mIsRunning )
					{				
						TimeOutCounter++;
						// Equality makes the warning fire once per climb; starting from -8 it
						// fires on the 14th silent tick.
						if (TimeOutCounter == FConst.TCPIP_WARNING)
						{


							Log.d("GRemote","queue TCPIP_WARNING");
							msg = new Message();
							msg.what = FConst.MSG_CONN_WARN;
							msg.obj = TimeOutCounter;
							OnGCommReceive.sendMessage(msg);

						}

						// Ten silent ticks (eighteen after a radio restart) end the session;
						// cancel() stops this task, so no further ticks follow.
						if (TimeOutCounter >= FConst.TCPIP_TIMEOUT)
						{

							Log.d("GRemote","queue MSG_CONN_TIMEOUT");
							msg = new Message();
							msg.what = FConst.MSG_CONN_TIMEOUT;
							msg.obj = TimeOutCounter;
							OnGCommReceive.sendMessage(msg);

							cancel();
						}							
					}
				}
			} else {
				if (ManageWiFiPower){
					if (comm.CommType == GComm.tGCommTransport.TCPIP ){
						// Post-increment fires exactly once per pause, on the 121st paused tick;
						// onPause and onResume reset the counter.
						if (WiFiRadioTimer++ == 120) {
							Log.d("GRemote","Turn off wifi...");
							radioManager.DisableWiFi(true);
						}
					} 
				}
			}			
		};
	};
	/**
	 * Press point on the list, saved on ACTION_DOWN and compared on ACTION_UP.
	 */
	float ExListOldX;
	float ExListOldY;


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The KeyLogger is told whether a hardware keyboard is open.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
			kl.setHwKeyboardOpened(false);

		}
		else {
			kl.setHwKeyboardOpened(true);
		}
		int newOrientation = Configuration.ORIENTATION_PORTRAIT;
		// An opened hardware keyboard means landscape
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO )
			newOrientation = Configuration.ORIENTATION_LANDSCAPE;

		// Switch to the first panel matching the new orientation
		if (cfgOrientation != newOrientation)
		{
			cfgOrientation = newOrientation;
			// Takes the first panel whose mask is wider than tall for landscape, or taller than
			// wide for portrait; if none matches, ActivePanel is unchanged.
			for (int x = 0; x < ActivePanelMax; x++)
			{
				if ( cfgOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					if (imgb[x].getWidth() > imgb[x].getHeight())
					{
						ActivePanel = x;
						break;
					}
				}
				else
				{
					if (imgb[x].getWidth() < imgb[x].getHeight())
					{
						ActivePanel = x;
						break;
					}
				}
			}
			// Switch2Applet recomputes cfgOrientation from the real display metrics.
			Switch2Applet();
		
    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("GRemote", "onResume(): "+ActivePanel);
		// A stopped instance cannot resume the session, since onStop already logged out and
		// stopped the link.
		if (isStopped){
			finish();
			Log.d("GRemote","Exiting applets was stopped.");
		}
		else {
			if (TurnOffLockScreen) disableKeyguard(); 
			if (ScreenBacklight == ScreenBacklightConfig.ON )
			{
				Log.d("GRemote","Keep backlight on");
				wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GRemotePro");
				wl.acquire();
			}
			if (GMouseEnabled || GRaceEnabled) {
				// Re-registers the accelerometer dropped in onPause when a sensor mode is still
				// on.
				sm.registerListener(sl, sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ),  SensorManager.SENSOR_DELAY_GAME );  
			}
			isPaused = false;
			TimeOutCounter=0;			
			WiFiRadioTimer = 0;

			// Each resume starts a new RadioManager with radioHandler attached, replacing any one
			// still running.
			if (radioManager.isAlive()) radioManager.Stop();
			comm.Paused(false);
			radioManager = new RadioManager(this, radioHandler,12); 
			if (ManageWiFiPower){
				if (comm.CommType == GComm.tGCommTransport.TCPIP && !radioManager.isWifiEnabled()){
					Log.d("GRemote","Turn on wifi...");
					radioManager.EnableWiFi();
					// Negative start gives eight extra ticks for the radio to come up before the
					// warning count.
					TimeOutCounter = -8;
				}
			}
			if (comm.CommType == GComm.tGCommTransport.Bluetooth && !radioManager.isBtEnabled()){
				Log.d("GRemote","Turn on BT...");
				radioManager.EnableBt();
				TimeOutCounter = -8;
			}
		}
	}
	@Override
	public void onPause() {
		Log.d("GRemote","onPause()");
		// Pausing the link and setting isPaused stops pings and timeout counting, and starts the
		// WiFi shutdown countdown in the timer.
		comm.Paused(true);
		HidePd();
		if (radioManager !=null) radioManager.Stop();
		
		if (ScreenBacklight == ScreenBacklightConfig.ON && wl != null) {
			wl.release();
			wl = null;
			Log.d("GRemote","Turn off backight control");
		}

		sm.unregisterListener(sl);
		enableKeyguard();
		isPaused = true;
		WiFiRadioTimer = 0;
		super.onPause();
	}

	@Override
	public void onStop() {
		// Leaving the screen ends the session: the server gets Logout, and the notification, if
		// allowed, can start a new instance with the same extras.
		byte[] frame = new byte[3];
		Log.d("GRemote","onStop(): "+ActivePanel);

		frame[0] = FType.Logout;
		comm.Send(frame,1);
		ShowNotification();
		sm.unregisterListener(sl);
		comm.StopServer();
		TimeoutTimer.cancel();
		// Masks are freed here; onDestroy walks the same array again.
		for (int x = 0; x < ActivePanelMax; x++) {
			if (imgb[x] != null) {
				imgb[x].recycle();
			}
		}
		isStopped = true;
		finish();
		super.onStop();
	}
	@Override
	public void onDestroy() {
		Log.d("GRemote","onDestroy()");
		sm.unregisterListener(sl);
		for (int x = 0; x < ActivePanelMax; x++) {
			if (imgb[x] != null) {
				imgb[x].recycle();
			}
		}
		// Radios are turned off only when the session was ended on purpose (showNotification
		// false); with a notification posted they stay on for the relaunch.
		if (disableBtOnExit && !showNotification) {
			Log.d("GRemote","Turn off bluetooth");
			radioManager.DisableBt(true);
		}
		if (ManageWiFiPower && disableWiFiOnExit && !showNotification) {
			Log.d("GRemote","Turn off wifi");
			radioManager.DisableWiFi(true);
		}
		// telMgr is set in InitCallEventListener during onCreate.
		telMgr.listen(phoneListener,PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	/** Enable 'Keyguard' mode. */
	private synchronized void enableKeyguard() {
		// Paired with disableKeyguard; the null check makes repeated calls harmless.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	/**
	 * Disable the Keyguard from within the app.
	 */
	private synchronized void disableKeyguard() {
		// Only one lock is taken; later calls do nothing until enableKeyguard releases it.
		if (mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock("GRemote");
			mKeyguardLock.disableKeyguard();
		}
	}
	/**
	 * Converts a key into a six-byte frame and returns whether the key was consumed; shared by
	 * hardware keys, the KeyLogger and typed text.
	 */
	private boolean onKeyEvent(int keyCode, KeyEvent event, byte UpDown) {
		boolean res = false;
		byte forced_shift = 0;

		switch (keyCode)
		{
		// Before login, BACK cancels the session; after login it is consumed here and sent as page
		// up below.
		case KeyEvent.KEYCODE_BACK:
			if (Logged == false)
			{
				showNotification = false;
				comm.StopServer();
				finish();
			}
			res = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
		// Volume keys are consumed and sent to the host, so they do not change the phone's volume.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			res = true;
			break;
		}
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_STAR:
		case KeyEvent.KEYCODE_POUND:
		case KeyEvent.KEYCODE_PLUS:
			forced_shift=1;
			break;
		case KeyEvent.KEYCODE_AT:
			// '@' is sent as shift + 2
			keyCode  = KeyEvent.KEYCODE_2;
			forced_shift=1;
			break;
		}

		// Sends only when the key or the up/down state differs from the last frame: holding A
		// sends one KeyDown, auto-repeats are skipped and return false, and the release sends
		// KeyUp.
		if ((Key2WinKey(keyCode) != KeyDownFrame[1]) || (KeyDownFrame[0] != UpDown)){
			if  (UpDown == FType.KeyDown){
				KeyDownFrame[0] = UpDown;
				KeyDownFrame[1] = Key2WinKey(keyCode);
				KeyDownFrame[2] = 0 ;
				KeyDownFrame[3] = (byte) (event.isAltPressed()? 1: 0);
				KeyDownFrame[4] = (event.isShiftPressed()? 1: forced_shift);
				KeyDownFrame[5] = (byte) ActivePanel;
				res = true;	   	
			}
			else {
				// Only byte 0 changes, so the key-up carries the key and modifiers of the last
				// key-down.
				KeyDownFrame[0]=FType.KeyUp;
				res = true;
			}

			// Unmapped keys (code 0) are consumed but nothing is sent.
			if (KeyDownFrame[1] != 0)
				comm.Send(KeyDownFrame,6);


		}

		return res;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		return onKeyEvent(keyCode, event, FType.KeyDown);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKeyEvent(keyCode, event, FType.KeyUp);
	}


	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Movement becomes an arrow key press and release; pressing the ball sends Return down and
		// up.
		if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)|| (event.getAction() == MotionEvent.ACTION_UP))
		{
			byte[] frame = new byte[7];

			frame[0] = FType.KeyDown;
			frame[1] = 0;
			frame[2] = 0;
			frame[3] = 0;
			frame[4] = 0;
			frame[5] = (byte) ActivePanel;
			if (event.getAction() == MotionEvent.ACTION_MOVE )
			{

				if (event.getX() > 0) frame[1] = WinKey.VK_RIGHT;
				if (event.getX() < 0) frame[1]  = WinKey.VK_LEFT;
				// Vertical checks come last, so a diagonal move sends up or down.
				if (event.getY() < 0) frame[1]  = WinKey.VK_UP;
				if (event.getY() > 0) frame[1]  = WinKey.VK_DOWN;
				if ( frame[1] != 0)
				{	
					comm.Send(frame,6);
					frame[0] = FType.KeyUp;
					comm.Send(frame,6);
				}
			}
			else
			{
				frame[1] = WinKey.VK_RETURN;
				if (event.getAction() == MotionEvent.ACTION_DOWN )
				{
					frame[0] = FType.KeyDown;
				}
				else
				{
					frame[0] = FType.KeyUp;       			
				}
				comm.Send(frame,6);
			}
		}

		return true;
	}

	@Override	
	public boolean onTouchEvent(MotionEvent event) {
		int x, y, sX, sY;
		// Touch at (300, 501) with scaledDensity 1.0 reads mask pixel (150, 250).
		x = (int) Math.round(event.getX()*scaledDensity);
		y = (int) Math.round(event.getY()*scaledDensity);
		sX = x/PanelDiv;
		sY = y/PanelDiv;
		// Events outside the mask, of any action, return here before any frame is sent.
		if (sX > imgb[ActivePanel].getWidth() || sY > imgb[ActivePanel].getHeight() 
				|| ActivePanel >= ActivePanelMax || ActivePanel == -1) {
			return true;
		}
		int PixelColor;
		try {
			PixelColor= imgb[ActivePanel].getPixel(sX,sY);
			// Remap mask colours before they are sent
			switch (PixelColor){
			case 0xff000080: PixelColor = 0xff000084;break;
			case 0xff004040: PixelColor = 0xff004142;break;
			case 0xff0080ff: PixelColor = 0xff0082ff;break;
			case 0xff00ff80: PixelColor = 0xff00ff84;break;
			case 0xff800000: PixelColor = 0xff840000;break;
			case 0xff804000: PixelColor = 0xff844100;break;
			case 0xff808000: PixelColor = 0xff848200;break;
			case 0xff808080: PixelColor = 0xff848284;break;
			case 0xff8080ff: PixelColor = 0xff8482ff;break;
			case 0xffa3fa8d: PixelColor = 0xffa5fb8c;break;
			case 0xffc0c0c0: PixelColor = 0xffc6c3c6;break;
			case 0xffff0080: PixelColor = 0xffff0084;break;
			case 0xffff8040: PixelColor = 0xffff8242;break;
			}
		}
		catch (Exception e)
		{			
			// getPixel throws for coordinates equal to the mask size, which the check above lets
			// through; such touches are ignored.
			return true;
		}
		byte cR = (byte)Color.red(PixelColor);
		byte cG = (byte)Color.green(PixelColor);
		byte cB = (byte)Color.blue(PixelColor);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// White areas of the mask are ignored
			if (PixelColor == 0xffffffff)
				return true;

			// A press on the touchpad region of the active panel starts relative movement from
			// this point and tells the server.
			if( cR == TouchPadEnFrame[1]
			                          && cG == TouchPadEnFrame[2] 
			                                                   && cB == TouchPadEnFrame[3] 
			                                                                            && ActivePanel == TouchPadEnFrame[0])
			{
				byte[] frame = new byte[5];   				
				TPCanMove = true;
				TPMoveXPos = x;
				TPMoveYPos = y;
				frame[0] = FType.TouchPadDown;
				comm.Send(frame,1);
			}
			// A press on the scroll region turns later vertical movement into wheel steps.
			if( cR == ScrollEnFrame[1]
			                        && cG == ScrollEnFrame[2] 
			                                               && cB == ScrollEnFrame[3] 
			                                                                      && ActivePanel == ScrollEnFrame[0])
			{
				TPCanScroll = true;
				TPMoveYPos = y;
			}             			
			lastX = x;
			lastY = y;                    			
			MouseDownFrame[0] = FType.MouseDown;
			MouseDownFrame[1] = (byte) ActivePanel;
			MouseDownFrame[2] = cR;
			MouseDownFrame[3] = cG;
			MouseDownFrame[4] = cB;
			// Every non-white press also sends its panel and colour, whether or not it started the
			// touchpad or scroll mode.
			comm.Send(MouseDownFrame,5);

		}

		if(event.getAction() == MotionEvent.ACTION_UP) {
			byte[] frame = new byte[20];

			if (TPCanMove)
			{
				frame[0] = FType.TouchPadUp;
				frame[1] = 30;
				comm.Send(frame,2);      				
			}
			TPCanScroll = false;
			TPCanMove = false;
			lastX = -1;
			lastY = -1;
			MouseDownFrame[0] = FType.MouseUp;     			
			// The release reuses the press colour in MouseDownFrame, not the colour under the
			// finger now.
			comm.Send(MouseDownFrame,5);
		}
		if(event.getAction() == MotionEvent.ACTION_MOVE) {

			byte[] frame = new byte[5];   			

			if (TPCanScroll){
				// Needs 50 px since the last report; moving up from 300 to 240 gives 60/25 = 2
				// lines, sent as 130.
				if  (Math.abs(y-TPMoveYPos) < 50) {
					return true;
				}

				int scrolled_lines = TPMoveYPos - y;
				TPMoveYPos = y;
				scrolled_lines = scrolled_lines/25;

				frame[0] = FType.ScrollWheel;
				frame[1] = (byte)(scrolled_lines + 128);
				comm.Send(frame,2);
			}

			if (TPCanMove){
				int mx = x - TPMoveXPos;
				int my = y - TPMoveYPos;

				// Deltas that round to zero return before the stored position is updated, so slow
				// movement accumulates until it counts.
				mx = (int) (mx/touchScale); 
				my = (int) (my/touchScale);
				if( mx == 0 && my == 0) { return true;}

				TPMoveXPos = x;
				TPMoveYPos = y;

				frame[0] = FType.TouchPadMove;
				// Signed deltas are sent offset by 128: 20 becomes 148.
				frame[1] = (byte)(mx+128);
				frame[2] = (byte)(my+128);
				frame[3] = 0;
				comm.Send(frame,4);

			}
		}            		
		return true;
	}

	/**
	 * Called on the UI thread from OnGCommReceive for each datagram; any datagram resets the
	 * timeout count and closes the first waiting dialog.
	 */
	public void DataReceived(DatagramPacket p) {
		byte[] frame = new byte[250];
		byte[] buff = p.getData();
		int len = p.getLength();
		TimeOutCounter=0;
		if (waitingForConnection){
			HidePd();
			waitingForConnection = false;
		}

		switch (buff[0]){
		case FType.AuthReq:
			// Only a 33-byte request is answered: the result of GenerateHashedPass for the packet
			// and Password fills 32 bytes after AuthRes.
			if (len == 1+32)
			{
				byte[] btmp = comm.GenerateHashedPass(buff, Password);
				frame[0] = FType.AuthRes;
				for (int k = 0; k<32;k++)
					frame[1+k] = btmp[k];
				comm.Send(frame,1+32);   				
			}
			break;   		
		case FType.AuthAck:
			// After login the client reports its version, requests a list if a list panel is
			// showing, and sends a pending hang-up event once.
			Logged = true;			
			frame[0] = FType.PVersion;
			frame[1] = FVersion.Major;
			frame[2] = FVersion.Minor;
			frame[3] = FVersion.Subver;
			frame[4] = FVersion.Build;
			comm.Send(frame,1+4);
			SendListReq();
			if (SendEndCallEvent)
			{
				SendCallEvent(CE_HANGUP);
				SendEndCallEvent = false;
			}

			break;    		

		case FType.Exit2Welcome:
		{
			// The server ends the session: no notification is posted and radios may be turned off
			// in onDestroy.
			showNotification = false;
			frame[0] = FType.Logout;
			comm.Send(frame,1);   				
			comm.StopServer();
			finish();
			break;    		
		}          		

		case FType.AuthRej:
			// ShowPasswordInput sets isPaused, so further rejections while its dialog is open do
			// not stack more dialogs.
			if (!isPaused ){
				ShowPasswordInput();       	        

			}
			break;    		
		case FType.SwitchToPanel:
		{

			// Panel numbers outside 0 to ActivePanelMax-1 are ignored.
			if (len >= 2 && buff[1] >= 0 && buff[1] < ActivePanelMax)
			{
				// When all 10 history slots are used, the oldest entry is shifted out before
				// pushing: count goes 10, 9, then back to 10.
				if (BackPanelsCount == BackPanels.length )
				{
					System.arraycopy(BackPanels, 1, BackPanels, 0, (BackPanels.length-1));
					BackPanelsCount--;                			
				}
				BackPanels[BackPanelsCount++]  = ActivePanel;
				ActivePanel = buff[1];	

				Switch2Applet();
			}				
			break;
		}
		case FType.SwitchToPrevApplet:
		{
			// Pops the last panel from the history, or falls back to panel 0 when it is empty.
			if (BackPanelsCount > 0)
				ActivePanel = BackPanels[--BackPanelsCount];
			else
				ActivePanel = 0;
			Switch2Applet();
			break;
		}

		case FType.OpenSipKeyboard:
		{
			InputMethodManager imm = (InputMethodManager)
			getSystemService(INPUT_METHOD_SERVICE);	
			imm.showSoftInput(findViewById(R.id.keyLogger), 0);
			break;
		}            			

		case FType.TouchPadEn:
		// The bytes after the type become panel, red, green, blue as compared in onTouchEvent; if
		// a finger is down right now, touchpad movement starts from its press point.
		if (len == 5 )
		{
			for (int z=0;z<5;z++) TouchPadEnFrame[z] = buff[1+z];
			if (lastX!=-1)
			{
				TPCanMove = true;
				TPMoveXPos = lastX;
				TPMoveYPos = lastY;
				frame[0] = FType.TouchPadDown;
				comm.Send(frame,1);      				
			}        			
		}
		break;    		
		case FType.ScrollEn:
		if (len == 5 )
		{
			// Same as TouchPadEn, but a finger already down starts scrolling.
			for (int z=0;z<5;z++) ScrollEnFrame[z] = buff[1+z];
			if (lastX!=-1)
			{
				TPCanScroll = true;
				TPMoveYPos = lastY;
			}  
		}            		
		break;   

		case FType.GMouseEn:
		// G-Mouse and G-Race share one listener and exclude each other; switching modes first
		// stops the other.
		if (GRaceEnabled) {
			GRaceEnabled=false;
			sm.unregisterListener(sl);
		}
		// buff[1] == 1 enables; the first reading is sent as GMouseBase.
		if (buff[1]==1){
			SendGMouseBase = true;
			GMouseEnabled = true;
			sm.registerListener(sl, sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ),  SensorManager.SENSOR_DELAY_GAME );  					
		} else
		{
			GMouseEnabled = false;
			sm.unregisterListener(sl);
		}
		break;
		case FType.GRaceEn:
		if (GMouseEnabled) {
			GMouseEnabled=false;
			sm.unregisterListener(sl);
		}
		if (buff[1]==1){
			SendGMouseBase = true;
			GRaceEnabled = true;
			sm.registerListener(sl, sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ),  SensorManager.SENSOR_DELAY_GAME );  					
		} else
		{
			GRaceEnabled = false;
			sm.unregisterListener(sl);
		}
		break;
		case FType.DemoFrame:
			ExitError("This is a DEMO version.", "Warning");
			break;
		case FType.ServerShutdown:
			ExitError("Server in going to shutdown...", "Info");
			break;
		case FType.ExListTitle:
			// Title updates are used only while the list is shown; the UTF-8 text follows the type
			// byte.
			if (ExList.getVisibility() == View.VISIBLE) {			
				try {
					WinampTrack = new String( buff,1,len-1, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					WinampTrack ="";
				}
				// A stopped or paused player gets a tap prompt and no time; a title containing "is
				// not running." gets neither; any other title shows position/length in the
				// marquee.
				if (WinampTrack.contains("Stopped") || WinampTrack.contains("Paused")){
					WinampTrack += " - Tap here to play *** ";
					WinampAddTime = false;
				} else {
					if (WinampTrack.contains("is not running.")) {
						WinampAddTime = false;
					} else 
						WinampAddTime = true;
				}
				if (WinampTrack.length() > 30) {
					ExListTitle.setText(WinampTrack.substring(0, 30));
				} else {
					ExListTitle.setText(WinampTrack);
				}
				// The marquee starts again from the beginning on each new title.
				WinampRollPos = 0;             				
			} 
			break;
		case FType.ExListEntry:
		{
			// Byte 1 is the element type and the rest is a UTF-8 name; an entry whose type has no
			// case below still advances ExListPos.
			if (ExList.getVisibility() == View.VISIBLE) {
	
				String name;
				try {
					name = new String( buff,2,len-2, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					name="";
				}					
				switch (buff[1]){
				// Audio
				case ExListElementType.ExListElementTypeWinamp:ExListArray.add(new ExlistElementInfo(R.drawable.sound_icon, (Integer.toString(ExListPos+1) +". "+name)));
				break;               		

				// file
				case ExListElementType.ExListElementTypeFile: 
				// Files are sorted into audio, video or other by extension substrings in lower or
				// upper case only.
				if (name.contains(".mp3") || name.contains(".mpc") || 
						name.contains(".wma")|| name.contains(".wav") || 
						name.contains(".m3u")|| name.contains(".MP3") || 
						name.contains(".MPC") || name.contains(".WMA")|| 
						name.contains(".WAV") || name.contains(".M3U"))
					ExListArray.add(new ExlistElementInfo(R.drawable.sound_icon, name));
				else {
					if (name.contains(".avi") || name.contains(".asf") || 
							name.contains(".mov")|| name.contains(".divx") || 
							name.contains(".rmvb")|| name.contains(".mpg") || 
							name.contains(".AVI") || name.contains(".ASF")|| 
							name.contains(".MOV") || name.contains(".DIVX") ||
							name.contains(".RMVB")|| name.contains(".MPG"))
						ExListArray.add(new ExlistElementInfo(R.drawable.video_icon, name));
					else
						ExListArray.add(new ExlistElementInfo(R.drawable.file_icon, name));

				}
				break;
				// Directory
				case ExListElementType.ExListElementTypeDir: ExListArray.add(new ExlistElementInfo(R.drawable.folder_icon, name));
				break;
				}
				ExListPos++;
			}
			// Every entry is acknowledged, even while the list is hidden, so the server can send
			// the next one.
			frame[0] = FType.ExListAck;
			comm.Send(frame,1);
			break;

		}
		case FType.ExListBegin:
			if (ExListTitle.getVisibility() == View.VISIBLE) {			
				ShowPd("Please wait...", "Loading list...",true);          			
				ExListArray.clear();
				setListAdapter(new ExListAdapter(this,ExListArray));
				ExListTitle.setText("Please wait, loading list...");
				// The first number is the product of the two bytes: 2 and 25 give 50, so the first
				// Winamp entry reads "51.".
				ExListPos = buff[1];
				ExListPos *= buff[2];
				frame[0] = FType.ExListAck;
				comm.Send(frame,1);
			}

			break;
		case FType.ExListEnd:
			HidePd();
			ExListSelected =-1;
			if (ExListType == tExListType.ExListTypeExplorer)
				ExListTitle.setText("Explorer");
			// Entries were added to ExListArray while loading; attaching a new adapter here shows
			// them.
			setListAdapter(new ExListAdapter(this,ExListArray));
			ShowListTip();
			break;

		case FType.ExListExplorerNoFavs:
			ExitError("No favourite folders defined. Please add remote folders, and run explorer extension again (on the PC side).","Error");
			break;      			
		case FType.ExListExplorerTitle:
			String title;
			try {
				title = new String( buff,2,len-2, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				title="Explorer";
			}
			ExListTitle.setText(title);
			// Byte 1 is how many ticks the title stays before the scroll handler restores
			// "Explorer".
			ExListExplorerCount = buff[1];
			break;          			
		case FType.ExListEntryPos:
			// Two little-endian 16-bit counts in seconds: bytes 0x2C 0x01 give 300, shown as 5:00.
			WinampTrackPos = (buff[1]&0xFF) | ((buff[2]&0xFF)<<8);
			WinampTrackLen = (buff[3]&0xFF) | ((buff[4]&0xFF)<<8);
			break;
		case FType.EchoAck:
			break;
			
		default:

			break;
		}  
	}
    
	/**
	 * Ends the session: logout, stop the link and timer, no notification; the activity finishes
	 * when Close is pressed.
	 */
	private void ExitError(String message, String title) {
		byte[] frame = new byte[5];
		frame[0] = FType.Logout;
		comm.Send(frame,1);   				
		comm.StopServer();
		TimeoutTimer.cancel();
		showNotification = false;
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				finish();

			}
		})
		.show();
	}
	
	private void ShowTCPIPWarn() {
		Toast.makeText(this, "Connecting...", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Dismisses the previous dialog first, so at most one progress dialog is shown.
	 */
	private void ShowPd(CharSequence Title, CharSequence Message, boolean cancelable) {
		if (pd != null){			 
			pd.dismiss();
		}
		pd = ProgressDialog.show(this, Title, Message, true);
		pd.setCancelable(cancelable);
	}

	private void HidePd() {
		if (pd != null){			 
			pd.dismiss();
			pd = null;
		}
	}
	int LastPointerCount;
	/**
	 * Shown at most once, and only after a list of 50 or more entries; the flag is stored in
	 * preferences so it survives restarts.
	 */
	private void ShowListTip() {
		if (!ShowListTipAlreadyShown){
			if (ExListArray.size() < 50) return;
		}else {
			return;
		}
		SharedPreferences settings = getSharedPreferences("GRemotePreferencesFile", 0);
		ShowListTipAlreadyShown = settings.getBoolean("ShowListTipAlreadyShown", false);
		if (ShowListTipAlreadyShown) {
			return;
		}
		String title;
		String msg;
		if (ExListType == tExListType.ExListTypeWinamp )
		{
			title="Playlist tip";
			msg = "To see next/previous tracks please slide finger right or left.";
		} 
		else
		{
			title = "Explorer tip";
			msg = "To see next/previous folders or files please slide finger right or left.";
		}
		ShowListTipAlreadyShown = true;

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setCancelable(false)
		.setNeutralButton("Close", null)
		.show();
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean("ShowListTipAlreadyShown", ShowListTipAlreadyShown);
		ed.commit();
	}
	private void ShowPasswordInput() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.input_dialog, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The link and timer pings pause while the dialog is open; OK stores the password in the
		// profile and resumes, so the next AuthReq is answered with it.
		isPaused = true;
		comm.Paused(true);
		Log.d("GRemote","ShowPasswordInput");
		alert.setTitle("Login");
		alert.setMessage("Enter password:");
		alert.setView(textEntryView);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText mUserText = (EditText)textEntryView.findViewById(R.id.txt_password);

				Password = mUserText.getText().toString();

				ProfileProvider db = new ProfileProvider(MainWindow.this);
				db.open();

				db.updatePassword(ProfileId, Password);

				db.close();

				isPaused = false;
				comm.Paused(false);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel ends the session; showNotification is still true here, so onStop posts
				// the notification.
				isPaused = false;
				comm.StopServer();
				finish();
			}
		});
		alert.setCancelable(false);


		alert.show();
	}

	private void SendListReq() {		

		// Before login only the waiting dialog is shown; AuthAck calls this method again to send
		// the request.
		if (Logged == false) {
			ShowPd("Please wait...", "Waiting for connection...",true);
			Log.d("GRemote","SendListReq -> Waiting");
		}
		else {
			Log.d("GRemote","SendListReq -> Sending...");
			// The panel is matched by drawable id: the id in slot 8 requests the Winamp list, the
			// one in slot 9 the explorer list.
			if ( AppletsIds[ActivePanel] == AppletsIds[8])
			{
				byte[] frame = new byte[5];
				WinampTrack = "";
				frame[0] = FType.ExListReq;
				frame[1] = tExListType.ExListTypeWinamp;
				ExListType = tExListType.ExListTypeWinamp;
				comm.Send(frame,2);
			}
			if (AppletsIds[ActivePanel] == AppletsIds[9])
			{
				byte[] frame = new byte[5];
				WinampTrack = "";
				frame[0] = FType.ExListReq;
				frame[1] = tExListType.ExListTypeExplorer;
				ExListType = tExListType.ExListTypeExplorer;
				ExListTitle.setText("Explorer");
				comm.Send(frame,2);
			}
		}
	}

	private void Switch2Applet() {
		// A KeyUp for the last key is sent first, so no key stays held on the host across a panel
		// change.
		KeyDownFrame[0] = FType.KeyUp;
		comm.Send(KeyDownFrame,6);
		// Panels 8 and 9 are the list panels; the match is by drawable id.
		int res_id = AppletsIds[ActivePanel];
		if ( res_id == AppletsIds[8] ||  res_id == AppletsIds[9] )
		{
			ExList.setVisibility(View.VISIBLE);
			ExListTitle.setVisibility(View.VISIBLE);
			ExListTitle.setBackgroundResource(R.drawable.player);
			kl.setVisibility(View.INVISIBLE);
			
			SendListReq();
		}
		else {
			ExList.setVisibility(View.INVISIBLE);
			ExListTitle.setVisibility(View.INVISIBLE);
			kl.setVisibility(View.VISIBLE);
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);


		// When the mask, scaled by PanelDiv, does not fit the display, a MouseUp frame
		// with three 0xFF bytes is sent. The orientation is then forced to the mask's aspect.
		if (imgb[ActivePanel].getWidth() * PanelDiv != dm.widthPixels
				|| imgb[ActivePanel].getHeight() * PanelDiv != dm.heightPixels)
		{
			byte[] f = new byte[5];
			f[0] = FType.MouseUp;
			f[1] = -1;
			f[2] = -1;
			f[3] = -1;
			comm.Send(f,5);	
			if (imgb[ActivePanel].getWidth() < imgb[ActivePanel].getHeight())
			{           			  
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} 

		// Orientation is taken from the current display, which may not yet show an orientation
		// just requested above.
		if (dm.heightPixels > dm.widthPixels)
		{
			cfgOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		else
		{
			cfgOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		bg = (LinearLayout) findViewById(R.id.AppletsLayout);
		// The panel drawable is the visible background; the mask in imgb only decides touch
		// colours.
		bg.setBackgroundResource(res_id);        		
	}


	/**
	 * Holds the same list as ExListArray, so entries added during loading are shown once a new
	 * adapter is attached.
	 */
	class ExListAdapter extends ArrayAdapter<ExlistElementInfo>{

		Activity context;
		ArrayList<ExlistElementInfo> list;

		ExListAdapter(Activity context, ArrayList<ExlistElementInfo> src) {
			super(context, R.layout.ex_list_element, src);
			this.context = context;
			list = src;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// Each row is inflated anew; convertView is not reused.
			View row = inflater.inflate(R.layout.ex_list_element, null);      		

			TextView label = (TextView) row.findViewById(R.id.ex_list_text);
			label.setText(list.get(position).text);	

			ImageView iv = (ImageView) row.findViewById(R.id.ex_list_icon);
			iv.setImageResource(list.get(position).img_id);	
			return (row);	
		}}
	/**
	 * Values of byte 1 in an ExListEntry frame; WMP has no case there, so such entries are counted
	 * but not listed.
	 */
	public class ExListElementType
	{
		static public final byte ExListElementTypeWMP = 0x01;
		static public final byte ExListElementTypeDir = 0x03;
		static public final byte ExListElementTypeFile = 0x02;
		static public final byte ExListElementTypeWinamp = 0x00;
	};

	/** Sends accelerometer readings for the G-Mouse and G-Race modes. */
	private final SensorEventListener sl = new SensorEventListener(){
		@Override 
		public void onAccuracyChanged( Sensor s, int i ){} 
		@Override 
		public void onSensorChanged( SensorEvent event )
		{ 
			int X, Y, Z ;
			byte frameOut[] = new byte[10];
			// Frame type follows the active mode; a pending base request overrides it for one
			// reading.
			if(GMouseEnabled) frameOut[0] = FType.MouseMove;
			if(GRaceEnabled) frameOut[0] = FType.GRaceXYZ;
			if (SendGMouseBase== true) {
				frameOut[0] = FType.GMouseBase;
				SendGMouseBase = false;
			}

			// Readings are scaled by 10 with X and Z negated, clamped to ±127 and offset by 128:
			// values[0] = -3.2 gives X = 32, sent as 160.
			X = (int) (event.values[0]*-1*10);
			Y = (int) (event.values[1]*10);
			Z = (int) (event.values[2]*-1*10);

			if (X > 127 ) X = 127;
			if (X < -127 ) X = -127;

			if (Y > 127 ) Y = 127;
			if (Y < -127 ) Y = -127;

			if (Z > 127 ) Z = 127;
			if (Z < -127 ) Z = -127;

			frameOut[1] = (byte) (X  + 128);
			frameOut[2] = (byte) (Y  + 128);
			frameOut[3] = (byte) (Z  + 128);
			comm.Send(frameOut,4);
		}
	}; 


	/**
	 * False when the session ended on purpose; onStop then posts no notification and onDestroy may
	 * turn the radios off.
	 */
	boolean showNotification = true;

	void HideNotification()
	{
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(NOTIFY_GREMOTE_ID);
	}
	void ShowNotification() {
		// RadioState 0 tells the relaunched instance to turn the radio off on exit, as this one
		// would have; 1 leaves it on.
		int RadioState = 1;
		if (comm.CommType == GComm.tGCommTransport.Bluetooth && disableBtOnExit) RadioState = 0;
		if (comm.CommType == GComm.tGCommTransport.TCPIP  && disableWiFiOnExit) RadioState = 0;

		if (showNotification){

			NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Notification note = new Notification(R.drawable.icon, "GRemotePro is running", System.currentTimeMillis());

			Intent i = new Intent(this, MainWindow.class);
			i.putExtra("GRemoteProIP",Address);
			i.putExtra("GRemoteProPassword",Password);
			i.putExtra("GRemoteProName",ServerName);
			i.putExtra("GRemoteProPanel", ActivePanel);
			i.putExtra("GRemoteProProfileId", ProfileId);
			i.putExtra("GRemoteProRadioState", RadioState);
			i.putExtra("GRemoteProEndCall", 0);

			//For resurrect finisched activites
			i.setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime()));

			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			// The notification cannot be cleared by the user; HideNotification in the next
			// onCreate removes it.
			note.flags |= Notification.FLAG_NO_CLEAR;
			note.setLatestEventInfo(this, "GRemotePro is running", "Tap here to continue remote controling", pi);

			mgr.notify(NOTIFY_GREMOTE_ID , note);
		} 
	}

	/**
	 * Registers the call-state listener once; onDestroy unregisters it through telMgr.
	 */
	void InitCallEventListener()
	{
		if (telMgr == null){
			telMgr = (TelephonyManager) this.getSystemService ( Context.TELEPHONY_SERVICE );
			phoneListener=new PhoneStateListener(){
				
				@Override
				  public void onCallStateChanged(int state, String incomingNumber) {
				    // Reads the current state from telMgr rather than the state argument.
				    switch (telMgr.getCallState()) {
				    case TelephonyManager.CALL_STATE_RINGING:
				      // called when someone is ringing to this phone
				    	SendCallEvent(CE_RINGING);
				    	needToResumeAfterCall = true;
				    	Log.d("GRemote","Phone state has changed to ringing");
				      break;
				    case TelephonyManager.CALL_STATE_IDLE:
				    	// Only an idle state after ringing counts; the relaunch carries
				    	// GRemoteProEndCall 1 so the new instance sends CE_HANGUP after login.
				    	if (needToResumeAfterCall)
				    	{
				    		needToResumeAfterCall = false;
				    		// called when phone is in idle state
				    		int RadioState = 1;
				    		Log.d("GRemote","Phone state has changed to idle");
				    		if (comm.CommType == GComm.tGCommTransport.Bluetooth && disableBtOnExit) RadioState = 0;
				    		if (comm.CommType == GComm.tGCommTransport.TCPIP  && disableWiFiOnExit) RadioState = 0;

				    		Intent i = new Intent(MainWindow.this, MainWindow.class);
				    		i.putExtra("GRemoteProIP",Address);
				    		i.putExtra("GRemoteProPassword",Password);
				    		i.putExtra("GRemoteProName",ServerName);
				    		i.putExtra("GRemoteProPanel", ActivePanel);
				    		i.putExtra("GRemoteProProfileId", ProfileId);
				    		i.putExtra("GRemoteProRadioState", RadioState); 
				    		i.putExtra("GRemoteProEndCall", 1);
				    		i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				            startActivity(i);       
				      finish();
				    	}
				          
				      break;
				  
				    }
				  }

			};telMgr.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	/**
	 * Sends the event as a MouseDown and MouseUp pair with the event code in byte 4.
	 */
	void SendCallEvent(byte event){
		byte[] frame = new byte[5];
		frame[0] = FType.MouseDown;
		frame[1] = 0x43;
		frame[2] = 0;
		frame[3] = 0;
		frame[4] = event;
		comm.Send(frame,5);
		frame[0] = FType.MouseUp;
		comm.Send(frame,5);
	}
}
