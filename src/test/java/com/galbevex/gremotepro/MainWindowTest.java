package com.galbevex.gremotepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

/** MainWindow on the magic skin's display (320x480), started as Welcome starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class MainWindowTest {
	/**
	 * Kept so that leave() can end the activity; a test that destroys it itself sets this to null
	 * so it is not destroyed twice.
	 */
	ActivityController<MainWindow> controller;
	Host.Peer peer;
	long profileId;

	/**
	 * Registers the widget service for binding before each test, so any screen that binds it gets
	 * one.
	 */
	@Before public void join() { Host.bindWidgetService(); }

	@After public void leave() throws Exception {
		if (controller != null) controller.pause().stop().destroy();
		if (peer != null) peer.close();
		Thread.sleep(1600);   // GComm's thread sees StopServer within its next round
	}

	MainWindow start() { return start("127.0.0.1"); }

	/** Connects from Welcome to the one computer, at that address. */
	MainWindow start(String address) {
		// The only stored profile, with empty password and MAC, so Welcome's Connect picks it;
		// other tests pass "auto" or an unresolvable address to reach the WiFi and lookup paths.
		profileId = Host.addProfile("PC", address, "");
		Welcome w = WelcomeTest.start();
		w.findViewById(R.id.id_welcome_connect).performClick();
		Intent i = shadowOf(w).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainWindow.class, i).setup();
		return controller.get();
	}

	/**
	 * Null when no dialog or a non-alert dialog is latest, so the polling loops can call equals on
	 * their expected text without a null check.
	 */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage().toString() : null;
	}

	/**
	 * No Peer is open, so nothing listens on the port and the connect fails.
	 */
	@Test public void withNoServerItShowsPanelZeroAndEndsInCantConnect() throws Exception {
		MainWindow m = start();
		assertEquals(R.drawable.magic0, shadowOf(m.findViewById(R.id.AppletsLayout).getBackground()).getCreatedFromResId());
		for (int k = 0; k < 100 && !"Can't connect to server!".equals(dialogMessage()); k++) Host.idleFor(50);
		assertEquals("Can't connect to server!", dialogMessage());
	}

	/**
	 * The peer sends a 0x15 challenge of 32 bytes; the app must answer 0x16 followed by the hash
	 * GenerateHashedPass gives for that challenge and the profile's empty password.
	 */
	@Test public void loginAnswersTheChallengeAndSendsTheVersion() throws Exception {
		peer = new Host.Peer();
		MainWindow m = start();
		byte[] req = peer.authReq();
		peer.send(req);
		byte[] res = peer.next(0x16);
		byte[] hash = new GComm("127.0.0.1", "PC", null).GenerateHashedPass(req, "");
		assertArrayEquals(hash, java.util.Arrays.copyOfRange(res, 1, 33));
		peer.send((byte) 0x18);
		assertArrayEquals(new byte[] {0x14, 1, 5, 0, 0x19}, peer.next(0x14));
		assertTrue(m.Logged);

		// Destroying a logged-in MainWindow leaves notification 14654, whose content intent
		// reopens MainWindow for the same address.
		controller.pause().stop().destroy();
		controller = null;
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent again = shadowOf(shadowOf(nm).getNotification(14654).contentIntent).getSavedIntent();
		assertEquals(MainWindow.class.getName(), again.getComponent().getClassName());
		assertEquals("127.0.0.1", again.getStringExtra("GRemoteProIP"));
	}

	/**
	 * The same handshake without checking bytes; it returns once the version frame arrives, so
	 * callers start logged in.
	 */
	MainWindow login() throws Exception {
		peer = new Host.Peer();
		MainWindow m = start();
		peer.send(peer.authReq());
		assertNotNull(peer.next(0x16));
		peer.send((byte) 0x18);
		assertNotNull(peer.next(0x14));
		return m;
	}

	/**
	 * 0x17 rejects the login; the password typed into the following dialog is stored as the
	 * profile's third field.
	 */
	@Test public void authRejAsksForThePasswordAndStoresItInTheProfile() throws Exception {
		peer = new Host.Peer();
		start();
		peer.send((byte) 0x17);
		for (int k = 0; k < 100 && !"Enter password:".equals(dialogMessage()); k++) Host.idleFor(20);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txt_password)).setText("secret");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("secret", SettingsTest.profile(profileId)[2]);
	}

	/**
	 * DPAD_LEFT goes out as 0x25, the Windows virtual-key code for the left arrow, in a 0x0a
	 * key-down then a 0x0b key-up frame, each padded with four zero bytes.
	 */
	@Test public void keyPressSendsKeyDownThenKeyUpWithTheWindowsCode() throws Exception {
		MainWindow m = login();
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertArrayEquals(new byte[] {0x0a, 0x25, 0, 0, 0, 0}, peer.next(0x0a));
		assertArrayEquals(new byte[] {0x0b, 0x25, 0, 0, 0, 0}, peer.next(0x0b));
	}

	static void touch(MainWindow m, int action, float x, float y) {
		m.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * A tap at the display's centre hits panel 0's shape: down sends 0x02 and up 0x03, each with
	 * the panel number and three colour bytes; a white point sends nothing, checked by a poll that
	 * does not wait.
	 */
	@Test public void tapOnAShapeSendsItsColourAndTouchPadEnLetsADragMove() throws Exception {
		MainWindow m = login();
		peer.frames.clear();
		touch(m, MotionEvent.ACTION_DOWN, 160, 240);
		touch(m, MotionEvent.ACTION_UP, 160, 240);
		byte[] shape0 = {0, (byte) 0xe5, 0x39, 0x35};   // panel 0, its shape's colour
		assertArrayEquals(new byte[] {0x02, 0, (byte) 0xe5, 0x39, 0x35}, peer.next(0x02));
		assertArrayEquals(new byte[] {0x03, 0, (byte) 0xe5, 0x39, 0x35}, peer.next(0x03));
		touch(m, MotionEvent.ACTION_DOWN, 20, 20);   // white: nothing
		assertNull(peer.frames.poll());

		// 0x20 with panel and colour turns on touch-pad mode for that shape; the loop waits until
		// MainWindow has stored the frame, which arrives on GComm's thread.
		peer.send((byte) 0x20, shape0[0], shape0[1], shape0[2], shape0[3]);
		for (int k = 0; k < 250 && m.TouchPadEnFrame[1] != shape0[1]; k++) Host.idleFor(20);
		// In touch-pad mode a down inside the shape sends 0x0f, and a drag of +7, -4 pixels sends
		// 0x0d with offsets around 128: above it for rightward, below it for upward movement.
		touch(m, MotionEvent.ACTION_DOWN, 150, 230);
		assertNotNull(peer.next(0x0f));
		touch(m, MotionEvent.ACTION_MOVE, 157, 226);
		assertArrayEquals(new byte[] {0x0d, (byte) (128 + 10), (byte) (128 - 5), 0}, peer.next(0x0d));
	}

	/**
	 * 0x1e 8 switches to panel 8, where the app asks for the playlist with 0x6a 0; the 0x66 header
	 * and each 0x67 entry are acknowledged with 0x68, and 0x69 ends the list.
	 */
	@Test public void panelEightRequestsThePlaylistAndShowsItsEntries() throws Exception {
		MainWindow m = login();
		peer.send((byte) 0x1e, (byte) 8);
		assertArrayEquals(new byte[] {0x6a, 0}, peer.next(0x6a));
		assertEquals(R.drawable.magic8, shadowOf(m.findViewById(R.id.AppletsLayout).getBackground()).getCreatedFromResId());
		peer.send((byte) 0x66, (byte) 0, (byte) 20);
		assertNotNull(peer.next(0x68));
		peer.send(entry(0, "Intro.mp3"));
		assertNotNull(peer.next(0x68));
		peer.send(entry(0, "Song.mp3"));
		assertNotNull(peer.next(0x68));
		peer.send((byte) 0x69);
		// Waits for ExListSelected to become -1 before reading rows; entries are numbered from 1.
		for (int k = 0; k < 250 && m.ExListSelected != -1; k++) Host.idleFor(20);
		ListView list = m.getListView();
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		assertEquals("2. Song.mp3", ((TextView) list.getChildAt(1).findViewById(R.id.ex_list_text)).getText().toString());
	}

	/**
	 * Type byte, then the name's bytes in the default charset with no terminator; Peer.send's
	 * length byte bounds the frame.
	 */
	static byte[] entry(int type, String name) {
		byte[] n = name.getBytes();
		byte[] f = new byte[n.length + 2];
		f[0] = 0x67;
		f[1] = (byte) type;
		System.arraycopy(n, 0, f, 2, n.length);
		return f;
	}

	/**
	 * The peer accepts TCP but never sends a challenge, so the app must give up by itself; the
	 * loop allows up to 15 s.
	 */
	@Test public void aPeerThatNeverAnswersEndsInCantConnect() throws Exception {
		peer = new Host.Peer();
		start();
		for (int k = 0; k < 150 && !"Can't connect to server!".equals(dialogMessage()); k++) Host.idleFor(100);
		assertEquals("Can't connect to server!", dialogMessage());
	}

	@Test public void aServerThatFallsSilentAfterLoginEndsInServerDropsConnection() throws Exception {
		login();
		for (int k = 0; k < 150 && !"Server drops connection!".equals(dialogMessage()); k++) Host.idleFor(100);
		assertEquals("Server drops connection!", dialogMessage());
	}

	@Test public void serverShutdownShowsItsMessage() throws Exception {
		login();
		peer.send((byte) 0x25);
		for (int k = 0; k < 100 && !"Server in going to shutdown...".equals(dialogMessage()); k++) Host.idleFor(20);
		assertEquals("Server in going to shutdown...", dialogMessage());
	}

	/**
	 * 0x1f opens the soft keyboard; "b" committed through kl's input connection goes out as down
	 * and up of 0x42, and the Done action as a key-down of 0x0d, Enter.
	 */
	@Test public void softKeyboardTextAndEnterSendKeys() throws Exception {
		MainWindow m = login();
		peer.send((byte) 0x1f);   // OpenSipKeyboard
		InputConnection ic = m.kl.onCreateInputConnection(new EditorInfo());
		ic.commitText("b", 1);
		ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
		assertArrayEquals(new byte[] {0x0a, 0x42, 0, 0, 0, 0}, peer.next(0x0a));
		assertArrayEquals(new byte[] {0x0b, 0x42, 0, 0, 0, 0}, peer.next(0x0b));
		assertArrayEquals(new byte[] {0x0a, 0x0d, 0, 0, 0, 0}, peer.next(0x0a));
	}

	/**
	 * A ringing call sends 0x02 0x43 0 0 1; when the call ends MainWindow starts itself again with
	 * GRemoteProEndCall 1 and finishes this instance.
	 */
	@Test public void aRingingCallSendsItsEventAndTheCallsEndRelaunches() throws Exception {
		MainWindow m = login();
		TelephonyManager tel = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertArrayEquals(new byte[] {0x02, 0x43, 0, 0, 1}, peer.next(0x02));
		shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Intent again = shadowOf(m).getNextStartedActivity();
		assertEquals(MainWindow.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra("GRemoteProEndCall", 0));
		assertTrue(m.isFinishing());
	}

	@Test public void openingAHardwareKeyboardSwitchesToTheLandscapePanel() {
		MainWindow m = start();
		Configuration c = new Configuration(m.getResources().getConfiguration());
		c.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		m.onConfigurationChanged(c);
		assertEquals(R.drawable.magic7, shadowOf(m.findViewById(R.id.AppletsLayout).getBackground()).getCreatedFromResId());
	}

	/**
	 * A 360x640 display still falls back to the magic panels.
	 */
	@Test @Config(qualifiers = "w360dp-h640dp-mdpi")
	public void aDisplayOfNoListedSizeGetsTheMagicPanels() {
		MainWindow m = start();
		assertEquals(R.drawable.magic0, shadowOf(m.findViewById(R.id.AppletsLayout).getBackground()).getCreatedFromResId());
	}

	/** Connects to an "auto" computer with WiFi off, so that MainWindow switches it on. */
	MainWindow startWithWifiOff() {
		((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		return start("auto");
	}

	/**
	 * The shadow WiFi manager reports no connection info, so no access point is joined after WiFi
	 * is switched on.
	 */
	@Test public void wifiThatSwitchesOnButJoinsNoAccessPointEndsInCantConnectToAp() throws Exception {
		startWithWifiOff();
		for (int k = 0; k < 200 && !"Can't connect to AP!".equals(dialogMessage()); k++) Host.idleFor(100);
		assertEquals("Can't connect to AP!", dialogMessage());
	}

	@Test public void wifiThatSwitchesOnAndJoinsAnAccessPointGoesOnToConnect() throws Exception {
		// An SSID in the connection info counts as a joined access point, so MainWindow goes on to
		// start its GComm thread.
		WifiInfo ap = ShadowWifiInfo.newInstance();
		shadowOf(ap).setSSID("Home");
		shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ap);
		MainWindow m = startWithWifiOff();
		for (int k = 0; k < 200 && !m.comm.isAlive(); k++) Host.idleFor(100);
		assertEquals("Waiting for connection...", dialogMessage());
	}

	@Test public void anAddressThatDoesNotResolveEndsInCantFindHost() throws Exception {
		start("00:11:22:33:44:55");
		for (int k = 0; k < 100 && dialogMessage() == null; k++) Host.idleFor(50);
		assertEquals("Can't find host 00:11:22:33:44:55", dialogMessage());
	}

	/**
	 * The accelerometer is added before login so it exists whenever MainWindow looks for it; 0x22
	 * 1 turns gMouse on, and the loop waits for a sensor listener.
	 */
	@Test public void gMouseSendsItsBaseThenMovesFromTheAccelerometer() throws Exception {
		SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		login();
		peer.send((byte) 0x22, (byte) 1);
		for (int k = 0; k < 250 && shadowOf(sm).getListeners().isEmpty(); k++) Host.idleFor(20);
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {1f, 2f, 9.81f}).build();
		// The same reading twice: the first becomes the 0x01 base frame, the second an 0x04 move,
		// both carrying 118, 148, 30.
		shadowOf(sm).sendSensorEventToListeners(e);
		shadowOf(sm).sendSensorEventToListeners(e);
		assertArrayEquals(new byte[] {0x01, (byte) 118, (byte) 148, (byte) 30}, peer.next(0x01));
		assertArrayEquals(new byte[] {0x04, (byte) 118, (byte) 148, (byte) 30}, peer.next(0x04));
	}
}
