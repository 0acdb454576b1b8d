/*
 * Drives the Welcome activity under Robolectric through its launcher intent by clicking its views,
 * menu items and dialogs. It then checks labels, started activities, saved preferences, the Wi-Fi
 * state and a UDP datagram. Each test first calls Host.bindWidgetService() in the @Before method.
 * Profiles come from Host.addProfile and ProfileProvider, and dialogs are read back through
 * ShadowDialog.getLatestDialog(), so each check depends on which dialog was shown last.
 */
package com.galbevex.gremotepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	@Before public void join() { Host.bindWidgetService(); }

	/**
	 * setup() takes the activity through create, start, resume and making it visible, so its
	 * views, options menu and any startup dialog exist before the Host.idle() call and the return.
	 */
	static Welcome start() {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("com.galbevex.gremotepro");
		Welcome w = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		Host.idle();
		return w;
	}

	/**
	 * Reads the label the tests compare with the selected profile: its name and IP, or a name cut
	 * short with "..." and no IP.
	 */
	static String label(Welcome w) { return ((TextView) w.findViewById(R.id.id_welcome_cbedit)).getText().toString(); }

	@Test public void launcherOpensWelcomeAndConnectWithoutComputerAsksForOne() {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("com.galbevex.gremotepro");
		assertEquals(Welcome.class.getName(), launch.getComponent().getClassName());
		Welcome w = start();
		ShadowDialog.getLatestDialog().dismiss();   // a first start's offer of the dedicated version
		assertEquals("-no profiles defined -", label(w));

		// With no profile, Connect shows an alert, and its positive button must start
		// AddProfileForm, which is read from the shadow's record of started activities.
		w.findViewById(R.id.id_welcome_connect).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please define a new profile.", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(AddProfileForm.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void leftAndRightWrapRoundFromTheDefaultComputer() {
		Host.addProfile("Office", "192.168.1.2", "");
		long home = Host.addProfile("Home", "10.0.0.5", "00-11-22-33-44-55");
		Host.addProfile("A computer with a long name", "10.0.0.7", "");
		ProfileProvider db = new ProfileProvider(Host.app()).open();
		// Office is assumed to be row 1 because it was added first; marking Home YES and Office NO
		// makes Home the profile shown at start.
		db.updateProfile(1, "Office", "192.168.1.2", "", "NO", "");
		db.updateProfile(home, "Home", "10.0.0.5", "", "YES", "00-11-22-33-44-55");
		db.close();

		Welcome w = start();
		assertEquals("Home (IP:10.0.0.5)", label(w));
		assertEquals(View.VISIBLE, w.findViewById(R.id.id_wol_button).getVisibility());
		// Right steps Home, then the long name, then Office, wrapping past the last profile to the
		// first, and left steps back from Office to the last one; the Wake-on-LAN button shows
		// only for Home, the one profile given a MAC.
		w.findViewById(R.id.id_welcome_cbright).performClick();
		assertEquals("A computer with a long...", label(w));
		assertEquals(View.INVISIBLE, w.findViewById(R.id.id_wol_button).getVisibility());
		w.findViewById(R.id.id_welcome_cbright).performClick();
		assertEquals("Office (IP:192.168.1.2)", label(w));
		w.findViewById(R.id.id_welcome_cbleft).performClick();
		assertEquals("A computer with a long...", label(w));
	}

	@Test public void changelogShowsOncePerVersionCodeAfterTheOfferOfTheDedicatedVersion() {
		Welcome w = start();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Dedicated version recommended", shadowOf(offer).getTitle().toString());
		// The negative button is what lets the Changelog appear next, so the offer must be
		// answered before the changelog is checked.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		Dialog log = ShadowDialog.getLatestDialog();
		assertTrue(log instanceof Changelog && log.isShowing());
		log.findViewById(R.id.buttOK).performClick();
		assertFalse(log.isShowing());
		w.finish();

		// A second start shows no new dialog, so the latest one is still the dismissed changelog,
		// and the stored LastInstalledVersion must be positive.
		start();
		assertSame(log, ShadowDialog.getLatestDialog());
		assertTrue(Host.app().getSharedPreferences("GRemotePreferencesFile", 0).getInt("LastInstalledVersion", 0) > 0);
	}

	@Test public void menuToggleWifiTurnsWifiOffAndOn() throws Exception {
		WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
		Welcome w = start();
		assertTrue(wifi.isWifiEnabled());
		shadowOf(w).clickMenuItem(Welcome.WIFI_ID);
		assertFalse(wifi.isWifiEnabled());
		// w.radio is read again after the second click, so the first RadioManager is kept here to
		// be joined at the end as well.
		RadioManager off = w.radio;
		shadowOf(w).clickMenuItem(Welcome.WIFI_ID);
		assertTrue(wifi.isWifiEnabled());
		w.radio.Stop();   // no radio thread may post to the next test's main looper
		off.join();
		w.radio.join();
		Host.idle();
	}

	@Test public void wakeOnLanSendsTheMagicPacket() throws Exception {
		Host.addProfile("Home", "127.0.0.1", "00:1A:2b:3C:4d:5E");
		Welcome w = start();
		// The socket is bound on loopback port 9 before the click, and the 3 s timeout makes a
		// missing packet fail in receive instead of hanging the test.
		try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9))) {
			pc.setSoTimeout(3000);
			w.findViewById(R.id.id_wol_button).performClick();
			DatagramPacket p = new DatagramPacket(new byte[200], 200);
			pc.receive(p);
			// A magic packet is six 0xff bytes and then the MAC sixteen times: 6 + 16 × 6 = 102
			// bytes.
			assertEquals(102, p.getLength());
			byte[] b = p.getData();
			for (int k = 0; k < 6; k++) assertEquals((byte) 0xff, b[k]);
			// The profile's MAC uses colons and mixed case, yet byte k ≥ 6 must equal mac[(k − 6)
			// % 6]; for example b[12] is 0x00 again.
			byte[] mac = {0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e};
			for (int k = 6; k < 102; k++) assertEquals(mac[(k - 6) % 6], b[k]);
		}
	}
}
