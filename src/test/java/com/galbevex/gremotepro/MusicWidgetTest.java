/*
 * Tests of the single music widget, with the home screen's part done by hand: place() creates a
 * widget and opens MusicWidgetConfigure, and addWidget() finishes the profile pick through
 * ProfilesForm. Buttons and alarms only queue service intents, so click() and update() call
 * Host.runServices to deliver them to the one MusicWidgetService, whose state the tests read
 * through Host.service. A Host.Peer plays the server once the widget connects.
 */
package com.galbevex.gremotepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicWidgetTest {
	ShadowAppWidgetManager widgets;
	Host.Peer peer;

	@Before public void join() {
		Host.bindWidgetService();
		widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
	}

	@After public void leave() throws Exception {
		// Destroys the widget service this test created, since bindWidgetService only forgets it.
		if (Host.service != null) Host.service.destroy();
		if (peer != null) peer.close();
		Thread.sleep(1600);
	}

	/** The home screen places a widget and opens its configure activity; returns that activity. */
	MusicWidgetConfigure place(int[] id) {
		// The array serves as an out parameter, so callers get the new id as well as the activity.
		id[0] = widgets.createWidget(MusicWidget.class, R.layout.music_widget_layout);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Host.app(), MusicWidgetConfigure.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id[0]);
		return Robolectric.buildActivity(MusicWidgetConfigure.class, configure).setup().get();
	}

	int addWidget() {
		Host.addProfile("PC", "127.0.0.1", "");
		int[] id = new int[1];
		MusicWidgetConfigure c = place(id);
		// Configure asks ProfilesForm for a result; the test runs that form, ticks the only
		// profile, and feeds the OK back, after which configure itself must finish OK.
		Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
		ProfilesForm f = Robolectric.buildActivity(ProfilesForm.class, pick).setup().get();
		Host.tapRow(f.getListView(), 0);
		f.findViewById(R.id.id_profiles_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		Host.runServices();
		return id[0];
	}

	String text(int id) { return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_textview)).getText().toString(); }

	/**
	 * The tap only queues the button's service intent; runServices delivers it.
	 */
	void click(int id, int button) {
		widgets.getViewFor(id).findViewById(button).performClick();
		Host.runServices();
	}

	/**
	 * A second widget is refused with a toast and RESULT_CANCELED; deleting the first clears
	 * WidgetProfileId through onDeleted, after which a new widget reaches the profile picker
	 * again.
	 */
	@Test public void oneWidgetCanBeAddedAndAfterItsRemovalAnother() {
		int id = addWidget();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("WidgetProfileId", -1) > 0);
		assertEquals("- not connected -", text(id));

		MusicWidgetConfigure second = place(new int[1]);
		assertTrue(second.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry you can add only one"));

		widgets.getAppWidgetProviderFor(id).onReceive(Host.app(),
			new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Host.runServices();
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("WidgetProfileId", -1));
		assertNotNull(shadowOf(place(new int[1])).getNextStartedActivityForResult());
	}

	/**
	 * Fires the next scheduled alarm, the repeating UPDATE that setAlarm registers, and delivers
	 * it.
	 */
	void update() {
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.runServices();
	}

	/**
	 * A 0x64 frame followed by the title's bytes; the loop waits until the service's WinampTrack
	 * holds it.
	 */
	void title(String t) throws Exception {
		byte[] f = (" " + t).getBytes();
		f[0] = 0x64;
		peer.send(f);
		for (int k = 0; k < 250 && !t.equals(Host.service.get().WinampTrack); k++) Host.idleFor(20);
	}

	/**
	 * Each player command goes out as a 0x02 then 0x03 frame with 0x4b 0 0 and the command code.
	 */
	void assertCommand(int code) throws InterruptedException {
		assertArrayEquals(new byte[] {0x02, 0x4b, 0, 0, (byte) code}, peer.next(0x02));
		assertArrayEquals(new byte[] {0x03, 0x4b, 0, 0, (byte) code}, peer.next(0x03));
	}

	/**
	 * Once the widget is connected, starting Welcome makes the service send 0x11 and drop its
	 * GComm.
	 */
	@Test public void theStartScreenDisconnectsAConnectedWidget() throws Exception {
		int id = addWidget();
		peer = new Host.Peer();
		click(id, R.id.widget_button1);
		assertNotNull(peer.next(0x02));
		shadowOf(Host.app()).setComponentNameAndServiceForBindService(
			new ComponentName(Host.app(), MusicWidgetService.class), Host.service.get().onBind(null));
		WelcomeTest.start();
		assertNotNull(peer.next(0x11));
		assertNull(Host.service.get().comm);
	}

	/**
	 * Button 1 connects; after login the service asks for the playlist. A ringing call sends
	 * command 4 and its end command 3, and with a paused title button 3 sends command 3.
	 */
	@Test public void connectShowsTheTitleAndTheButtonsDriveThePlayer() throws Exception {
		int id = addWidget();
		peer = new Host.Peer();
		click(id, R.id.widget_button1);
		peer.send(peer.authReq());
		assertNotNull(peer.next(0x16));
		peer.send((byte) 0x18);
		assertArrayEquals(new byte[] {0x6a, 0}, peer.next(0x6a));
		title("Song");
		update();
		assertTrue(text(id).startsWith("Song"));
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_button3).getVisibility());

		TelephonyManager tel = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		peer.frames.clear();
		shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertCommand(4);
		title("*** Paused ***");
		shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertCommand(3);

		title("*** Paused ***");
		update();
		assertEquals("*** Paused ***", text(id));
		peer.frames.clear();
		click(id, R.id.widget_button3);
		assertCommand(3);
	}
}
